/*
 * Drives the main activity under Robolectric through the dashboard's link tiles and checks where
 * each link leads. The settings screen hides a tile and switches the faculty; the study, social
 * media and library screens fire ACTION_VIEW intents with their URLs; an ISBN scan result becomes
 * a catalogue search; and a link that no app resolves falls back to an in-app web view that
 * survives recreation. The static helpers at the bottom do the shared work: tapTile picks a tile
 * by title and faculty label, assertView and scan read the next started intent from the activity's
 * shadow, and restored, webView and shownUrl rebuild the activity and read what its single web
 * view last loaded.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.client.android.Intents;

import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentBrowser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    @Test
    public void settingsSwitchHidesLinkAndOtherFacultyChangesDashboard() {
        // Both tiles are on the dashboard before the settings change, so Newsletter's later
        // absence comes from the switch alone.
        ActivityMain main = AppDriver.dashboard(1);
        List<String> shown = AppDriver.texts(main.findViewById(R.id.container_main));
        assertTrue(shown.contains("Newsletter"));
        assertTrue(shown.contains("Lageplan"));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppDriver.idle();
        assertEquals("Einstellungen", main.getSupportActionBar().getTitle());
        // Tapping the Newsletter entry on the settings screen switches its tile off; back rebuilds
        // the dashboard without it, while Lageplan stays.
        AppDriver.tap(main.findViewById(R.id.container_main), "Newsletter");
        main.onBackPressed();
        AppDriver.idle();
        shown = AppDriver.texts(main.findViewById(R.id.container_main));
        assertFalse(shown.contains("Newsletter"));
        assertTrue(shown.contains("Lageplan"));

        // choosing the technical faculty in the settings' spinner, as its drop-down does
        shadowOf(main).clickMenuItem(R.id.action_settings);
        AppDriver.idle();
        ((Spinner) ((ViewGroup) main.findViewById(R.id.spinner_view)).getChildAt(0)).setSelection(4);
        AppDriver.idle();
        main.onBackPressed();
        AppDriver.idle();
        shown = AppDriver.texts(main.findViewById(R.id.container_main));
        // After the faculty changes, the map tile and the WISO labels are gone and TECH labels are
        // shown instead.
        assertFalse(shown.contains("Lageplan"));
        assertFalse(shown.contains("WISO"));
        assertTrue(shown.contains("TECH"));
    }

    @Test
    public void studiesAndBothSocialMediaPagesOpenTheirLinks() {
        ActivityMain main = AppDriver.dashboard(1);
        // Each tile opens a screen titled after it; its links leave as ACTION_VIEW intents, which
        // assertView takes off the activity's started-activity queue.
        tapTile(main, "Studium", "UNI");
        assertEquals("Studium", main.getSupportActionBar().getTitle());
        AppDriver.tap(main.findViewById(R.id.container_main), "StudOn");
        assertView(main, "http://studon.uni-erlangen.de");
        // Back returns to the dashboard, so the next tile can be found in container_main again.
        main.onBackPressed();
        AppDriver.idle();

        tapTile(main, "Social Media", "UNI");
        AppDriver.tap(main.findViewById(R.id.container_main), "Twitter");
        assertView(main, "https://twitter.com/UniFAU");
        main.onBackPressed();
        AppDriver.idle();

        // The same title with the WISO label opens a different page, whose label is checked before
        // its link is tapped.
        tapTile(main, "Social Media", "WISO");
        assertTrue(AppDriver.texts(main.findViewById(R.id.container_main)).contains("WISO"));
        AppDriver.tap(main.findViewById(R.id.container_main), "Instagram");
        assertView(main, "https://www.instagram.com/wiso_nuernberg");
    }

    @Test
    public void libraryScansIsbnIntoCatalogueSearch() {
        ActivityMain main = AppDriver.dashboard(1);
        tapTile(main, "Bibliothek", "UNI");
        assertEquals("Bibliothek", main.getSupportActionBar().getTitle());
        AppDriver.tap(main.findViewById(R.id.container_main), "Literatursuche");
        assertView(main, "http://www.ub.uni-erlangen.de/literatursuche/opacplus/opac-mobile.shtml");

        // Prefix of the catalogue query; the ISBN goes between the URL-encoded quotes (%22).
        String opac = "https://www.opac.fau.de/InfoGuideClient.uersis/start.do?Login=wouer30&Query=540=%22";
        // Hyphens and spaces are dropped: 978-3-16-148410-0 becomes the 13 digits 9783161484100
        // and 0 306 40615 2 the 10 digits 0306406152, while twelve digits or plain text start
        // nothing.
        assertEquals(opac + "9783161484100%22", scan(main, "978-3-16-148410-0"));
        assertEquals(opac + "0306406152%22", scan(main, "0 306 40615 2"));
        assertNull(scan(main, "978316148410"));
        assertNull(scan(main, "hello"));
    }

    @Test
    public void linkFallsBackToInAppBrowserWithoutBrowserApp() {
        ActivityMain main = AppDriver.dashboard(1);
        // no app on the device handles the custom tab
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, and here the app answers it by showing the page in its own
        // browser.
        tapTile(main, "Mail", "UNI");
        assertEquals("Mail", main.getSupportActionBar().getTitle());
        assertEquals("https://mail.university.example/", shownUrl(main));
        // the page comes in: the web view keeps it in its history
        shadowOf(webView(main)).pushEntryToHistory("https://mail.university.example/");

        // turned: the same page
        main = restored(main, false);
        assertEquals("https://mail.university.example/", shownUrl(main));
        // restored by the system in a new process: the same page
        main = restored(main, true);
        assertEquals("https://mail.university.example/", shownUrl(main));
    }

    /** The system saves the screen and shows it again in a new activity from what it saved, in a new process (the module and the link asked for are gone) or not. */
    private static ActivityMain restored(ActivityMain main, boolean newProcess) {
        Bundle state = new Bundle();
        // State is saved through the instrumentation, as the system does before it destroys the
        // activity, so the fragments write theirs into the Bundle.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        if (newProcess) {
            // Clearing the static moduleBrowser field and Application.url drops what a new process
            // would not have, so the page can come back only from the Bundle.
            ReflectionHelpers.setStaticField(FragmentBrowser.class, "moduleBrowser", null);
            Application.url = "";
        }
        // setup(state) creates, starts and resumes a fresh activity with the same intent from the
        // saved Bundle.
        return Robolectric.buildActivity(ActivityMain.class, main.getIntent()).setup(state).get();
    }

    private static String shownUrl(ActivityMain main) {
        // The shadow's last loaded URL tells whether the restored web view reloaded the same page.
        return shadowOf(webView(main)).getLastLoadedUrl();
    }

    private static WebView webView(ActivityMain main) {
        // Idles first so pending fragment transactions have added the web view; exactly one must
        // exist in container_main, or the assertion fails.
        AppDriver.idle();
        List<WebView> webViews = new ArrayList<>();
        collectWebViews(main.findViewById(R.id.container_main), webViews);
        assertEquals(1, webViews.size());
        return webViews.get(0);
    }

    /** Taps ISBN scannen, returns the scanner's text as the scanner does; the URL the app opens, or null. */
    private static String scan(ActivityMain main, String text) {
        AppDriver.tap(main.findViewById(R.id.container_main), "ISBN scannen");
        Intent scanner = shadowOf(main).getNextStartedActivity();
        // The scan must go to the embedded ZXing capture activity; its answer is then built as
        // that activity returns it, with the SCAN action plus text and EAN_13 format extras.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scanner.getComponent().getClassName());
        Intent result = new Intent("com.google.zxing.client.android.SCAN")
                .putExtra(Intents.Scan.RESULT, text)
                .putExtra(Intents.Scan.RESULT_FORMAT, "EAN_13");
        // receiveResult delivers the result to the activity's onActivityResult for the intent it
        // started.
        shadowOf(main).receiveResult(scanner, Activity.RESULT_OK, result);
        AppDriver.idle();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // No started activity means the text was rejected, which is returned as null.
        if (opened == null) return null;
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        return opened.getDataString();
    }

    private static void assertView(ActivityMain main, String url) {
        // Takes the next started intent off the queue, so each call must directly follow the tap
        // that opened its link.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    /** Taps the dashboard tile with this title and faculty label. */
    private static void tapTile(ActivityMain main, String title, String faculty) {
        ArrayList<View> found = new ArrayList<>();
        main.findViewById(R.id.container_main).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            // The faculty label is a sibling of the title view and the clickable tile is the
            // title's grandparent, so a change to the tile layout breaks this lookup.
            TextView fac = ((View) v.getParent()).findViewById(R.id.facText);
            if (fac != null && faculty.equals(fac.getText().toString())) {
                ((View) v.getParent().getParent()).performClick();
                AppDriver.idle();
                return;
            }
        }
        // A tile that is not found fails the test, naming its title and faculty.
        throw new AssertionError("no tile " + title + " / " + faculty);
    }

    private static void collectWebViews(View v, List<WebView> out) {
        // Walks the tree depth first and collects a WebView at any depth, even inside nested
        // ViewGroups.
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectWebViews(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
