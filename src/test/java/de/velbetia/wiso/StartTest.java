/*
 * Checks the first run: the app opens on the faculty chooser, which lists the economics faculty.
 * Choosing faculty 1 replaces it with the WiSo dashboard and its tiles and links.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velbetia.wiso.ui.ActivityMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallChoosesFacultyThenShowsItsDashboard() {
        ActivityMain main = AppDriver.start();
        assertEquals("Fakultät wählen", main.getSupportActionBar().getTitle());
        assertTrue(AppDriver.texts(main.findViewById(R.id.container_main)).contains("Wirtschafts- und Sozialwissenschaften"));

        AppDriver.choose(main, 1);
        List<String> shown = AppDriver.texts(main.findViewById(R.id.container_main));
        assertEquals("WiSo", main.getSupportActionBar().getTitle());
        // the economics faculty's tiles and links beside the university's
        assertTrue(shown.contains("Lageplan"));
        assertTrue(shown.contains("Newsletter"));
        assertTrue(shown.contains("Studium"));
        // The chooser's faculty names must be gone once the dashboard has replaced the list.
        assertFalse(shown.contains("Wirtschafts- und Sozialwissenschaften"));
    }
}
