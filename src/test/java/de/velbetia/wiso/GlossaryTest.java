package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentBeratung;
import de.velbetia.wiso.ui.FragmentGlossary;
import de.velbetia.wiso.utils.ContentModule;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The glossary ("Studium A–Z"), counselling ("Beratung") and welcome ("Willkommen") tiles. The faculty
 * chooser switches them off; each test is an install that has its tile on (the module's own switch),
 * with the dashboard rebuilt as the app does it when coming back from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class GlossaryTest {

    @Test
    public void glossaryTileListsEntriesByLetterThenTitle() {
        ActivityMain main = dashboardWith("Studium A–Z");
        openList(main, "Studium A–Z");

        List<String> glossary = List.of("Akademisches Auslandsamt", "Anmeldung zu Prüfungen", "BAföG", "ECTS", "Semesterbeitrag");
        assertEquals(glossary, shown(main));
        assertEquals("1 ECTS = 30 Stunden \"Arbeit\".", description(main, "ECTS"));

        // the system restores the list in a new process
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // "moduleGlossary" names the static field on FragmentGlossary that is nulled, as after the
        // process ended.
        main = AppDriver.restoredInNewProcess(main, "moduleGlossary", FragmentGlossary.class);
        assertEquals(glossary, shown(main));
    }

    @Test
    public void counsellingTileListsEntriesByLetterThenTitle() {
        ActivityMain main = dashboardWith("Beratung");
        openList(main, "Beratung");
        List<String> counselling = List.of("Beratung bei Behinderung", "Psychologische Beratung", "Studienberatung");
        assertEquals(counselling, shown(main));
        assertEquals("Zur Studienwahl & zum Wechsel.", description(main, "Studienberatung"));

        // once more after a visit: still the counselling list
        main.onBackPressed();
        openList(main, "Beratung");
        assertEquals(counselling, shown(main));

        // the system restores the list in a new process
        main = AppDriver.restoredInNewProcess(main, "moduleBeratung", FragmentBeratung.class);
        assertEquals(counselling, shown(main));
    }

    @Test
    public void welcomeTileListsEntriesByLetterThenTitle() {
        ActivityMain main = dashboardWith("Willkommen");
        openList(main, "Willkommen");
        List<String> welcome = List.of("Accommodation", "Bank account", "Buddy programme", "Health insurance");
        assertEquals(welcome, shown(main));
        assertEquals("A student helps you settle in.", description(main, "Buddy programme"));

        // once more after a visit: still the welcome list
        main.onBackPressed();
        openList(main, "Willkommen");
        assertEquals(welcome, shown(main));
    }

    @Test
    public void tilesKeepTheirListsWhenTheirRequestsFail() {
        ActivityMain main = dashboardWith("Beratung");
        openList(main, "Beratung");
        main.onBackPressed();
        // the dashboard is built again while the servers fail (its three requests run as it is built)
        System.setProperty("wiso.stubs.down", "true");
        // AsyncTasks run at once on the calling thread, so the three requests have failed before
        // the property is cleared.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            shadowOf(main).clickMenuItem(R.id.action_settings);
            AppDriver.idle();
            main.onBackPressed();
            AppDriver.idle();
        } finally {
            System.clearProperty("wiso.stubs.down");
            // Puts back the default executor.
            ShadowPausedAsyncTask.reset();
        }
        openList(main, "Beratung");
        assertEquals(List.of("Beratung bei Behinderung", "Psychologische Beratung", "Studienberatung"), shown(main));
    }

    /** Economics dashboard of an install with the module of this tile on. */
    private static ActivityMain dashboardWith(String tile) {
        // Faculty 1. The module is switched on afterwards, and the settings round trip rebuilds
        // the dashboard as the app does.
        ActivityMain main = AppDriver.dashboard(1);
        for (ContentModule m : Application.getInstance().getAllModules())
            if (m.title().equals(tile))
                m.active(true);
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppDriver.idle();
        main.onBackPressed();
        AppDriver.idle();
        return main;
    }

    /** Taps the tile until its list has come in (before that the app asks to wait) and shows. */
    private static void openList(ActivityMain main, String tile) {
        View root = main.findViewById(R.id.container_main);
        assertTrue(AppDriver.waitUntil(() -> {
            // Done when the action bar shows the tile's name and the list is not empty. Otherwise
            // the tile is tapped again while it is visible, since the app may still ask the user
            // to wait.
            if (tile.equals(main.getSupportActionBar().getTitle()) && !shown(main).isEmpty())
                return true;
            if (AppDriver.find(root, tile) != null)
                AppDriver.tap(root, tile);
            return false;
        }));
    }

    private static List<String> shown(ActivityMain main) {
        return AppDriver.texts(main.findViewById(R.id.container_main));
    }

    /** Taps the entry and reads the description its dialog shows. */
    private static String description(ActivityMain main, String entry) {
        AppDriver.tap(main.findViewById(R.id.container_main), entry);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(entry, String.valueOf(shadowOf(dialog).getTitle()));
        // The dialog's view must be a TextView; the cast fails otherwise.
        return ((TextView) shadowOf(dialog).getView()).getText().toString().trim();
    }
}
