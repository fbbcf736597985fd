package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.MapView;

import de.velbetia.wiso.ui.ActivityMain;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The outdoor map ("Lageplan") and its room search. Google Play services draw the map; they are missing
 * here, so the MapView shows its notice and never calls onMapReady: the map, its markers and the
 * navigation button are not run, and the search action is chosen through the fragment's menu handler.
 */
@RunWith(RobolectricTestRunner.class)
public class OutdoorMapsTest {

    @Test
    public void lageplanTileOpensTheOutdoorMap() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");

        assertEquals("Lageplan", main.getSupportActionBar().getTitle());
        assertTrue(main.findViewById(R.id.map) instanceof MapView);
        for (int id : new int[] {R.id.bt_abc, R.id.maps_title, R.id.maps_2, R.id.maps_3})
            assertNotNull(main.findViewById(id));
    }

    @Test
    public void searchListsTheMatchingRooms() {
        Dialog dialog = searchDialog();
        search(dialog, "Hörsaal");
        ListView rooms = dialog.findViewById(R.id.mapList);
        assertTrue(AppDriver.waitUntil(() -> rooms.getAdapter() != null));

        // every room whose name holds the word, each with its address; the seminar room is not one
        assertEquals(List.of("Hörsaal LG 0.141", "Lange Gasse 20, Nürnberg", "Hörsaal H4 LG 0.423", "Lange Gasse 20, Nürnberg",
            "Hörsaal H7", "Martensstraße 3, Erlangen"), AppDriver.texts(rooms));
    }

    @Test
    public void searchForNoRoomSaysSo() {
        Dialog dialog = searchDialog();
        search(dialog, "Mensa");

        assertTrue(AppDriver.waitUntil(() -> "Deine Suche ergab keine Treffer".equals(ShadowToast.getTextOfLatestToast())));
        ListView rooms = dialog.findViewById(R.id.mapList);
        assertTrue(AppDriver.waitUntil(() -> rooms.getAdapter() != null));
        assertEquals(0, rooms.getAdapter().getCount());
    }

    /** Opens the outdoor map from the dashboard and chooses its search action. */
    private static Dialog searchDialog() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Lageplan");
        Fragment maps = main.getSupportFragmentManager().findFragmentById(R.id.container_main);
        assertTrue(maps.onOptionsItemSelected(new RoboMenuItem(R.id.action_menu)));
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void search(Dialog dialog, String room) {
        ((EditText) dialog.findViewById(R.id.autoBox)).setText(room);
        AppDriver.tap(dialog.getWindow().getDecorView(), "Suchen");
    }
}
