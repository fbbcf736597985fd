/*
 * Drives the indoor-maps screen through the whole app. It covers the Wi-Fi prompt before floor
 * images are fetched, choosing a building, stepping through floors and finding a room by search.
 * The helpers read the newest window for popups and drop-downs, tap rows of lists that aren't laid
 * out, retry the tile until the screen opens and read the page the map's WebView loaded. A second
 * test puts the device on Wi-Fi and checks that the prompt never appears.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import de.velbetia.wiso.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IndoorMapsTest {

    /** The window shown last (a popup menu or a drop-down list). */
    private static View topWindow() {
        // Windows are listed in the order they were added, so the last root name is the popup or
        // drop-down opened most recently.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        return windows.getRootView(names[names.length - 1]);
    }

    /** Taps the row with this text in the first list under root, laid out or not. */
    private static void tapRow(View root, String text) {
        if (root instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) root;
            // Rows come from the adapter rather than from child views, because a drop-down that
            // isn't laid out yet has no children. The first row holding the text is clicked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (AppDriver.find(row, text) != null) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    AppDriver.idle();
                    return;
                }
            }
        }
        // When root isn't a list with a matching row, each child is searched the same way.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
            tapRow(((ViewGroup) root).getChildAt(i), text);
    }

    /** Taps the tile until the maps screen opens, as a user would while the floor images load. */
    private static boolean openMaps(ActivityMain main) {
        return AppDriver.waitUntil(() -> {
            // A tap while the images still load shows the wait dialog instead. The loop taps again
            // until the maps screen's menu button exists.
            AppDriver.tap(main.findViewById(R.id.container_main), "Raumplan");
            return main.findViewById(R.id.maps_open_menu) != null;
        });
    }

    private static boolean floorShown(ActivityMain main, String floor) {
        // Waits up to about 10 s for the floor label to read the expected name.
        return AppDriver.waitUntil(() -> floor.equals(((TextView) main.findViewById(R.id.maps_floor)).getText().toString()));
    }

    /** The body of the page the map view loaded last (floor.html with the floor image). */
    private static String page(ActivityMain main) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) main.findViewById(R.id.maps_mapimage)).getLastLoadDataWithBaseURL();
        // (?s) lets .* span lines, and it is greedy, so everything up to the last <body> is
        // dropped and the body content remains.
        return data.data.replaceAll("(?s).*<body>", "");
    }

    @Test
    public void buildingsFloorsAndRoomSearch() {
        ActivityMain main = AppDriver.dashboard(1);
        // no Wi-Fi: the app asks before it fetches the floor images
        assertTrue(AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("WLAN empfohlen", shadowOf(wifi).getTitle().toString());
        // Before the prompt is answered no images are fetched, so tapping the tile only shows the
        // still-loading message.
        AppDriver.tap(main.findViewById(R.id.container_main), "Raumplan");
        assertEquals("Die Karten werden noch geladen. Bitte später erneut versuchen.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Accepting the prompt starts the fetch; openMaps then retries until the screen opens.
        wifi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(openMaps(main));
        assertEquals("Raumplan", main.getSupportActionBar().getTitle());
        AppDriver.tap(main.findViewById(R.id.container_main), "Gebäude wählen");
        // The building chooser opens as a popup window, which is why its entries are read from
        // topWindow.
        assertTrue(AppDriver.texts(topWindow()).contains("Findelgasse 7/9"));
        AppDriver.tap(topWindow(), "Lange Gasse 20");
        assertTrue(floorShown(main, "Erdgeschoss"));
        String floor0 = page(main);
        // The floor image must be an img loaded from a file under the app's files directory.
        assertTrue(floor0, floor0.matches("(?s)<div id=\"map\">\\s*<img src=\"file:/.+/files/[^\"]+\".*"));
        // maps_last is disabled at Erdgeschoss and maps_next at 1. Stock, so this building has
        // exactly these two floors.
        assertFalse(main.findViewById(R.id.maps_last).isEnabled());

        main.findViewById(R.id.maps_next).performClick();
        assertTrue(floorShown(main, "1. Stock"));
        assertFalse(main.findViewById(R.id.maps_next).isEnabled());
        assertFalse(page(main).equals(floor0));
        main.findViewById(R.id.maps_last).performClick();
        assertTrue(floorShown(main, "Erdgeschoss"));

        // a room from the suggestions: to its floor (where a stairway has no name), then the pin once the page has loaded
        AutoCompleteTextView search = main.findViewById(R.id.maps_search);
        // Typing 1.14 filters the suggestions. showDropDown opens them in a new window, and tapRow
        // reads rows from its adapter.
        search.setText("1.14");
        AppDriver.idle();
        search.showDropDown();
        tapRow(topWindow(), "LG 1.143 Seminarraum f1");
        assertEquals("LG 1.143 Seminarraum f1", search.getText().toString());
        // The search action moves the map to the room's floor first.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(floorShown(main, "1. Stock"));
        WebView map = main.findViewById(R.id.maps_mapimage);
        // onPageFinished is called by hand to play the page having loaded; the pin's javascript
        // URL is awaited after it.
        shadowOf(map).getWebViewClient().onPageFinished(map, null);
        assertTrue(AppDriver.waitUntil(() -> shadowOf(map).getLastLoadedUrl() != null));
        // showRoom receives the room's position and its full label.
        assertEquals("javascript:showRoom(150,90,'LG 1.143 Seminarraum f1')", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void onWifiTheFloorImagesLoadWithoutAsking() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network before the app starts, so the floor images are fetched
        // without the prompt.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ActivityMain main = AppDriver.dashboard(1);
        assertTrue(openMaps(main));
        // Every dialog shown during the run is checked, so the prompt must not have shown even
        // briefly.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof AlertDialog && "WLAN empfohlen".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())));
    }
}
