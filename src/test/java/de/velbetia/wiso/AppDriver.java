package de.velbetia.wiso;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.velbetia.wiso.module.ModuleNews;
import de.velbetia.wiso.module.ModulePeople;
import de.velbetia.wiso.stubs.Backend;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.ActivitySplashScreen;
import de.velbetia.wiso.ui.FragmentNews;
import de.velbetia.wiso.ui.planner.FragmentOverview;
import de.velbetia.wiso.utils.ContentModule;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app in Robolectric as Android would: the stand-in backend, the launcher activity,
 * then the activity it starts; and reads and taps what the screen shows.
 */
public final class AppDriver {

    public static ActivityMain start() {
        Backend.start();
        // one process per start, as on a device: the app's static singletons belong to this run's application
        clear(Storage.class, "sharedInstance");
        // Each name must be a static field of that class; a renamed field makes clear throw
        // IllegalStateException.
        clear(FragmentOverview.class, "instance");
        clear(ModulePeople.class, "fragment");
        clear(FragmentNews.class, "instance", "moduleNews");
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        Intent next = null;
        // Polls for at most 200 × 50 ms = 10 s. If the splash screen starts nothing, ActivityMain
        // is built with a null intent.
        for (int i = 0; i < 200 && next == null; i++) {
            pause(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        idle();
        return main;
    }

    /** Starts the app on a fresh install and chooses the faculty in the faculty chooser. */
    public static ActivityMain dashboard(int faculty) {
        return choose(start(), faculty);
    }

    /** Chooses the faculty (0 to 5) in the faculty chooser shown. */
    public static ActivityMain choose(ActivityMain main, int faculty) {
        // as a user reading the chooser: the news fetched at the start come in first (they write the global settings too)
        for (ContentModule m : Application.getInstance().getAllModules())
            if (m instanceof ModuleNews)
                waitUntil(() -> ((ModuleNews) m).feed != null);
        // The faculty list is the first child of spinner_view.
        AdapterView<?> faculties = (AdapterView<?>) ((ViewGroup) main.findViewById(R.id.spinner_view)).getChildAt(0);
        // Position and id are both the faculty number.
        faculties.performItemClick(null, faculty, faculty);
        idle();
        return main;
    }

    /** The system saves the screen, ends the app's process (the fragments' static references to their module are gone) and restores the screen. */
    public static ActivityMain restoredInNewProcess(ActivityMain main, String module, Class<?>... fragments) {
        Bundle state = new Bundle();
        // The state is saved while the module references still exist, as the system does before
        // ending the process.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        for (Class<?> fragment : fragments)
            ReflectionHelpers.setStaticField(fragment, module, null);
        ActivityMain restored = Robolectric.buildActivity(ActivityMain.class, main.getIntent()).setup(state).get();
        idle();
        return restored;
    }

    private static void clear(Class<?> c, String... fields) {
        try {
            for (String name : fields) {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so a caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the background work and the main looper run until the condition holds (10 s at most). */
    public static boolean waitUntil(BooleanSupplier condition) {
        // 200 rounds of idle, check, and a 50 ms pause: about 10 s. The condition is checked after
        // each idle. Returns false on timeout, for callers to assert.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            pause(50);
        }
        return false;
    }

    /** The texts of the shown text views under root, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Invisible and gone views are skipped together with all their children.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        // Rows are built through the adapter, so rows that are not laid out are read too. The
        // list's own child views are not walked a second time.
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                collect(list.getAdapter().getView(i, null, list), out);
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    public static String screen(ActivityMain main) {
        idle();
        // Example: "Raumplan | Gebäude wählen | …", the action bar title first.
        return main.getSupportActionBar().getTitle() + " | " + String.join(" | ", texts(main.findViewById(R.id.container_main)));
    }

    /** Taps the first shown view with this text, as a row of its list or as a view that listens to clicks. */
    public static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view shows \"" + text + "\"");
        // Walks from the view up through its parents. The first one that is a row of an
        // AdapterView gets an item click; failing that, the first with click listeners is clicked;
        // failing both, the view itself.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
            if (c.hasOnClickListeners()) {
                c.performClick();
                idle();
                return;
            }
        }
        v.performClick();
        idle();
    }

    public static View find(View v, String text) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        // Matches the whole text after trimming, not a part of it.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }
}
