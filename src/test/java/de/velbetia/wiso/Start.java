package de.velbetia.wiso;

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
        // Integer.getInteger also falls back to 1 when -Dfaculty is set but is not a number.
        AppDriver.choose(main, Integer.getInteger("faculty", 1));
        // the dashboard's tiles fill as their data comes in
        AppDriver.pause(3000);
        System.out.println("SCREEN: " + AppDriver.screen(main));
    }
}
