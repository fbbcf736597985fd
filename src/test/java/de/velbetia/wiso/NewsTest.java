package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Switch;

import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentNews;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private static List<String> shown(ActivityMain main) {
        AppDriver.idle();
        return AppDriver.texts(main.findViewById(R.id.container_main));
    }

    /** Taps the switch in the source list's row of this source. */
    private static boolean toggle(ListView sources, String name) {
        for (int i = 0; i < sources.getAdapter().getCount(); i++) {
            View row = sources.getAdapter().getView(i, null, sources);
            if (AppDriver.find(row, name) != null) {
                Switch s = row.findViewById(R.id.sourceSwitch);
                s.performClick();
                return s.isChecked();
            }
        }
        throw new AssertionError("no source " + name);
    }

    @Test
    public void tileListLinkAndSourceSwitches() {
        ActivityMain main = AppDriver.dashboard(1);
        // newest item of the enabled sources; the German feed is off on an English device
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Semester opening")));
        assertFalse(shown(main).contains("Neue Lernräume in der Bibliothek"));

        AppDriver.tap(main.findViewById(R.id.container_main), "News");
        // on the first run the economics faculty's English blog joins the university's news
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Top marks for teaching")));
        List<String> list = shown(main);
        assertEquals("News", main.getSupportActionBar().getTitle());
        assertTrue(list.contains("Semester opening"));
        assertFalse(list.contains("Robotics team wins contest"));
        assertFalse(list.contains("Physics open day"));
        assertFalse(list.contains("Sommerfest Lange Gasse"));

        AppDriver.tap(main.findViewById(R.id.container_main), "Top marks for teaching");
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://blogs.example/wiwi/item-3/", link.getDataString());

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView sources = dialog.findViewById(R.id.sourceList);
        assertTrue(AppDriver.texts(sources).containsAll(List.of("FAU News", "WiSo Blog", "TechFak Blog", "Phil. Fakultät")));
        // other faculties start switched off: switching turns them on, the enabled ones off
        assertTrue(toggle(sources, "TechFak Blog"));
        assertFalse(toggle(sources, "FAU News"));
        AppDriver.tap(dialog.getWindow().getDecorView(), "OK");
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Robotics team wins contest")));
        list = shown(main);
        assertTrue(list.contains("Top marks for teaching"));
        assertFalse(list.contains("Semester opening"));
    }

    @Test
    public void newsScreenOpensWhileTheFeedIsStillLoading() {
        // a slow network: the downloads wait until the user has opened the news
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityMain main = AppDriver.start();
        ((AdapterView<?>) ((ViewGroup) main.findViewById(R.id.spinner_view)).getChildAt(0)).performItemClick(null, 1, 1);
        AppDriver.idle();
        AppDriver.tap(main.findViewById(R.id.container_main), "News");
        assertEquals("News", main.getSupportActionBar().getTitle());
        assertFalse(shown(main).contains("Semester opening"));

        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Semester opening")));
    }
}
