/*
 * Drives the outdoor map screen and its room search, with the map's calls recorded as strings in
 * GoogleMapsStandIn.TOLD, which the tests match for camera moves, markers and clear() calls.
 * search opens the map from the dashboard, checks that the menu opens a search dialog separate
 * from the hint, types the room into autoBox, taps Suchen and waits until mapList has an adapter.
 * The tests then read the listed rooms, toasts, the marked room and the route intent.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import de.velbetia.wiso.stubs.GoogleMapsStandIn;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentOutdoorMaps;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The outdoor map ("Lageplan") and its room search. The map is drawn by the stand-in for Google Play
 * services (stubs/GoogleMapsStandIn), which records what the map is told.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorMapsTest {

    @Test
    public void lageplanTileOpensTheMapOverErlangenWithItsHintOnce() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");

        assertEquals("Lageplan", main.getSupportActionBar().getTitle());
        // The camera starts over fixed coordinates at zoom 15, and the hint dialog is shown on
        // entry.
        assertTrue(GoogleMapsStandIn.TOLD.contains("moveCamera(newLatLngZoom(lat/lng: (49.520486,11.052463), 15.0))"));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Suche über das Menü nach Gebäuden und Räumen.", shadowOf(hint).getMessage().toString());

        main.onBackPressed();
        AppDriver.idle();
        // The second opening shows no new hint: the latest dialog is still the first one.
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");
        assertSame(hint, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void searchListsTheMatchingRooms() {
        // search returns once the list has an adapter; its texts alternate room name and address.
        ListView rooms = search(AppDriver.dashboard(1), "Hörsaal");

        // every room whose name holds the word, each with its address; the seminar room is not one
        assertEquals(List.of("Hörsaal LG 0.141", "Lange Gasse 20, Nürnberg", "Hörsaal H4 LG 0.423", "Lange Gasse 20, Nürnberg",
            "Hörsaal H7", "Martensstraße 3, Erlangen"), AppDriver.texts(rooms));
    }

    @Test
    public void choosingARoomMarksItAndRouteNavigatesToIt() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(search(main, "Hörsaal"), "Hörsaal H7");

        // Choosing a room moves the camera to it and adds a marker named after it; the screen then
        // shows the name, the address, the short name and a Route button.
        assertTrue(GoogleMapsStandIn.TOLD.contains("moveCamera(newLatLngZoom(lat/lng: (49.5737,11.028), 15.0))"));
        assertTrue(GoogleMapsStandIn.TOLD.contains("addMarker(\"Hörsaal H7\" at lat/lng: (49.5737,11.028))"));
        assertEquals("Lageplan | Hörsaal H7 | Martensstraße 3, Erlangen | H7 | Route", AppDriver.screen(main));

        AppDriver.tap(main.findViewById(R.id.container_main), "Route");
        Intent route = shadowOf(main).getNextStartedActivity();
        // The route is a geo: URI with the room's coordinates and short label, aimed at the Google
        // Maps package.
        assertEquals("geo:0,0?q=49.5737,11.028(H7)", route.getDataString());
        assertEquals("com.google.android.apps.maps", route.getPackage());
    }

    @Test
    public void searchForNoRoomSaysSo() {
        ListView rooms = search(AppDriver.dashboard(1), "Mensa");

        // A search that finds nothing shows a toast and leaves an adapter with no rows.
        assertTrue(AppDriver.waitUntil(() -> "Deine Suche ergab keine Treffer".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, rooms.getAdapter().getCount());
    }

    @Test
    public void searchingAgainWithTwoWordsListsOnlyThatRoom() {
        ListView rooms = search(AppDriver.dashboard(1), "Hörsaal");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.autoBox)).setText("Hörsaal H7");
        // pressed twice quickly while the rooms of the first search are shown
        AppDriver.tap(dialog.getWindow().getDecorView(), "Suchen");
        AppDriver.tap(dialog.getWindow().getDecorView(), "Suchen");

        // Waiting until clear() has been recorded three times lets both presses finish before the
        // list is read; it then holds only H7 and its address.
        assertTrue(AppDriver.waitUntil(() -> Collections.frequency(GoogleMapsStandIn.TOLD, "clear()") == 3));
        assertEquals(List.of("Hörsaal H7", "Martensstraße 3, Erlangen"), AppDriver.texts(rooms));
    }

    @Test
    public void theMapOpensAgainWhenTheSystemRecreatesItAfterTheProcessEnded() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");
        ActivityMain again = AppDriver.restoredInNewProcess(main, "moduleOutdoorMaps", FragmentOutdoorMaps.class);
        assertTrue(GoogleMapsStandIn.TOLD.contains("moveCamera(newLatLngZoom(lat/lng: (49.520486,11.052463), 15.0))"));
        // clickMenuItem returns true only if the recreated map screen still handles its search
        // action.
        assertTrue(shadowOf(again).clickMenuItem(R.id.action_menu));
    }

    /** Opens the outdoor map from the dashboard, chooses the search action in its menu and searches the room. */
    private static ListView search(ActivityMain main, String room) {
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");
        // The hint dialog is recorded first so the search dialog can be told apart from it.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_menu));
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotSame(hint, dialog);
        ((EditText) dialog.findViewById(R.id.autoBox)).setText(room);
        AppDriver.tap(dialog.getWindow().getDecorView(), "Suchen");
        ListView rooms = dialog.findViewById(R.id.mapList);
        // The adapter is set asynchronously after the search, so its appearance marks the results
        // as in.
        assertTrue(AppDriver.waitUntil(() -> rooms.getAdapter() != null));
        return rooms;
    }
}
