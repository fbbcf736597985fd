/*
 * Checks the canteen tile and screen under Robolectric: the dashboard preview, the day list with
 * the prices for the chosen tier, the settings dialog that opens by itself on the first visit,
 * paging between days, and coming back after the process has ended. The helpers carry the shared
 * steps: shown idles and reads container_main's texts, day builds the expected date heading, and
 * settings answers the dialog found by its fragment tag mensaSettings.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentMensa;
import de.velbetia.wiso.ui.FragmentSettingsMensa;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MensaTest {

    private static List<String> shown(ActivityMain main) {
        // Idles the main looper first, so results posted to it are on screen before the texts are
        // read.
        AppDriver.idle();
        return AppDriver.texts(main.findViewById(R.id.container_main));
    }

    /** The date line of the canteen screen for today plus days. */
    private static String day(int days) {
        // Uses the default locale and the current clock, so day(1) is tomorrow's weekday name, a
        // newline, then the day, month and year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return new SimpleDateFormat("EEEE\n d MMM yyyy").format(c.getTime());
    }

    /** Chooses the price tier and the canteen in the settings dialog shown. */
    private static void settings(ActivityMain main, String tier, String canteen) {
        // Found by the tag mensaSettings; if that dialog was never shown, the lookup is null and
        // the test fails here.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mensaSettings");
        View root = dialog.getDialog().getWindow().getDecorView();
        assertTrue(AppDriver.texts(root).containsAll(List.of("Studierende", "Bedienstete", "Gäste", "Südmensa Erlangen", "Mensa Ingolstadt")));
        AppDriver.tap(root, tier);
        AppDriver.tap(root, canteen);
        // Tapping the canteen closes the dialog, so the tier must be tapped before it.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void tileDaysAndSettings() {
        ActivityMain main = AppDriver.dashboard(1);
        // waitUntil is needed because the menu arrives asynchronously; the tile shows the first
        // dish with the student price.
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Spaghetti Bolognese")));
        assertTrue(shown(main).contains("Studierende: 2,50€"));

        AppDriver.tap(main.findViewById(R.id.container_main), "Mensa");
        assertEquals("Mensa", main.getSupportActionBar().getTitle());
        // the screen fills once the week's menus have come in
        assertTrue(AppDriver.waitUntil(() -> shown(main).size() >= 7));
        // The first seven texts are the date heading, then dish and student price in pairs, in
        // menu order.
        assertEquals(List.of(day(0), "Spaghetti Bolognese", "Studierende: 2,50€", "Gemüsecurry mit Reis", "Studierende: 2,20€",
            "Schnitzel mit Pommes frites", "Studierende: 3,10€"), shown(main).subList(0, 7));

        // on the first visit the settings dialog opens by itself
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Guests at another canteen see that canteen's own dishes and a different price form, for
        // example Gast 5,10.
        settings(main, "Gäste", "Mensa Regensburger Straße");
        assertEquals(List.of(day(0), "Käsespätzle", "Gast 5,10", "Seelachs mit Kartoffelsalat", "Gast 6,10"), shown(main).subList(0, 5));
        // The previous-day button is disabled on today, so paging cannot go before the current
        // day.
        assertFalse(main.findViewById(R.id.mensa_last).isEnabled());

        main.findViewById(R.id.mensa_next).performClick();
        assertEquals(List.of(day(1), "Hähnchen mit Reis", "Gast 5,80", "Linseneintopf", "Gast 4,40"), shown(main).subList(0, 5));
        assertTrue(main.findViewById(R.id.mensa_last).isEnabled());
        // One step back shows today's heading and first dish again.
        main.findViewById(R.id.mensa_last).performClick();
        assertEquals(List.of(day(0), "Käsespätzle"), shown(main).subList(0, 2));

        // action_menu reopens the same dialog by hand; the new choice also reaches the dashboard
        // tile after back.
        shadowOf(main).clickMenuItem(R.id.action_menu);
        AppDriver.idle();
        settings(main, "Bedienstete", "Südmensa Erlangen");
        assertEquals(List.of(day(0), "Spaghetti Bolognese", "Bed. 4,10"), shown(main).subList(0, 3));

        main.onBackPressed();
        List<String> dashboard = shown(main);
        assertTrue(dashboard.contains("Bed. 4,10"));
        assertTrue(dashboard.contains("Spaghetti Bolognese"));
    }

    @Test
    public void screenAndSettingsOpenAgainWhenTheSystemRecreatesThemAfterTheProcessEnded() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Mensa");
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Spaghetti Bolognese")));
        // Idling a second lets the first-visit dialog open before the state is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ActivityMain again = AppDriver.restoredInNewProcess(main, "moduleMensa", FragmentMensa.class, FragmentSettingsMensa.class);
        assertTrue(AppDriver.waitUntil(() -> shown(again).contains("Spaghetti Bolognese")));
        // settings finds the dialog by its tag, so this passes only if the recreated activity
        // shows it again.
        settings(again, "Gäste", "Mensa Regensburger Straße");
        assertEquals(List.of(day(0), "Käsespätzle", "Gast 5,10"), shown(again).subList(0, 3));
    }
}
