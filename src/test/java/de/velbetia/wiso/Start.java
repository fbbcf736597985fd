package de.velbetia.wiso;

import android.widget.ListView;

import de.velbetia.wiso.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity in Robolectric and prints what the screen shows.
 * On a fresh install that is the faculty chooser; it then chooses the faculty -Dfaculty (0 to 5, default 1)
 * and prints the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ActivityMain main = AppDriver.start();
        System.out.println("SCREEN: " + AppDriver.screen(main));
        ListView faculties = (ListView) ((android.view.ViewGroup) main.findViewById(R.id.spinner_view)).getChildAt(0);
        int faculty = Integer.getInteger("faculty", 1);
        faculties.performItemClick(null, faculty, faculty);
        AppDriver.waitUntil(() -> false);
        System.out.println("SCREEN: " + AppDriver.screen(main));
    }
}
