/*
 * Exercises the news tile, the news list and the source dialog under Robolectric, including timing
 * cases in which feed and picture downloads are held back. Downloads run as AsyncTasks: a test
 * swaps ShadowPausedAsyncTask's executor for held::add so tasks are collected instead of run,
 * restores the thread pool, and later runs the held tasks through the pool or one by one on plain
 * threads with inBackground. shown and toggle read texts and flip a source switch, and newsList
 * opens the list and waits for an item of the English blog.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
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
        // Idles first so results posted to the main looper are drawn before reading.
        AppDriver.idle();
        return AppDriver.texts(main.findViewById(R.id.container_main));
    }

    /** Taps the switch in the source list's row of this source. */
    private static boolean toggle(ListView sources, String name) {
        // Rows are built fresh from the adapter rather than taken from the list, so a source is
        // found even if its row is not laid out; the checked state after the click is returned.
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
        // Items of the sources not yet switched on stay out of the list.
        assertFalse(list.contains("Robotics team wins contest"));
        assertFalse(list.contains("Physics open day"));
        assertFalse(list.contains("Sommerfest Lange Gasse"));

        AppDriver.tap(main.findViewById(R.id.container_main), "Top marks for teaching");
        // Tapping an item opens its link with ACTION_VIEW.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://blogs.example/wiwi/item-3/", link.getDataString());

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // The refresh action opens the source dialog, which is the newest dialog at this point.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView sources = dialog.findViewById(R.id.sourceList);
        assertTrue(AppDriver.texts(sources).containsAll(List.of("FAU News", "WiSo Blog", "TechFak Blog", "Phil. Fakultät")));
        // other faculties start switched off: switching turns them on, the enabled ones off
        assertTrue(toggle(sources, "TechFak Blog"));
        assertFalse(toggle(sources, "FAU News"));
        AppDriver.tap(dialog.getWindow().getDecorView(), "OK");
        // After OK the list reloads: TechFak's item appears and FAU News' item goes, while the
        // blog item stays.
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Robotics team wins contest")));
        list = shown(main);
        assertTrue(list.contains("Top marks for teaching"));
        assertFalse(list.contains("Semester opening"));
    }

    @Test
    public void newsScreenOpensWhileTheFeedIsStillLoading() {
        // a slow network: the downloads wait until the user has opened the news
        List<Runnable> held = new CopyOnWriteArrayList<>();
        // From here on, every executed AsyncTask is only recorded in held, not run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityMain main = AppDriver.start();
        ((AdapterView<?>) ((ViewGroup) main.findViewById(R.id.spinner_view)).getChildAt(0)).performItemClick(null, 1, 1);
        AppDriver.idle();
        AppDriver.tap(main.findViewById(R.id.container_main), "News");
        assertEquals("News", main.getSupportActionBar().getTitle());
        // The news screen must already be open while nothing has been downloaded.
        assertFalse(shown(main).contains("Semester opening"));

        // The pool is restored before the held tasks run on it, so tasks they start in turn also
        // run.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Semester opening")));
    }

    /** Runs these held downloads one after the other on a thread of their own, as on a slow network. */
    private static void inBackground(List<Runnable> held) throws InterruptedException {
        // Each task runs to its end before the next starts, so their results reach the main looper
        // in list order; idling afterwards delivers them.
        for (Runnable task : held) {
            Thread t = new Thread(task);
            t.start();
            t.join();
        }
    }

    private static ActivityMain newsList() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "News");
        // Waiting for the blog item ensures the list has loaded before a test acts on it.
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Top marks for teaching")));
        return main;
    }

    @Test
    public void aRecycledRowGetsNoPictureOfTheItemItShowedBefore() throws InterruptedException {
        ActivityMain main = newsList();
        ListView list = main.findViewById(R.id.news_list);
        // The first visible row is reused as convertView for position 0 and then 1, as scrolling
        // does; each call queues a picture download in held.
        View row = list.getChildAt(0);
        ImageView image = row.findViewById(R.id.rssitem_image);
        // the row scrolls from the first item to the second while their pictures load
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        list.getAdapter().getView(0, row, list);
        list.getAdapter().getView(1, row, list);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The drawable left after binding item 1 is taken as the placeholder.
        Drawable placeholder = image.getDrawable();
        // Item 0's picture finishes first and must not land in the row that now shows item 1, so
        // the placeholder stays.
        inBackground(held.subList(0, 1));
        AppDriver.idle();
        assertSame(placeholder, image.getDrawable());
        // Only item 1's own picture then replaces it.
        inBackground(held.subList(1, 2));
        AppDriver.idle();
        assertNotSame(placeholder, image.getDrawable());
    }

    @Test
    public void rowTappedWhileTheNewlyChosenSourcesComeIn() throws InterruptedException {
        ActivityMain main = newsList();
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // TechFak is switched on, so OK starts a reload whose downloads are held.
        assertTrue(toggle(dialog.findViewById(R.id.sourceList), "TechFak Blog"));
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        AppDriver.tap(dialog.getWindow().getDecorView(), "OK");
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // the new feed comes in; the user taps the first row before the main thread has shown it
        inBackground(held);
        ListView list = main.findViewById(R.id.news_list);
        View row = list.getChildAt(0);
        // The touch is aimed at the middle of the first row, in list coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up 20 ms apart make a tap through the list's own touch handling rather
        // than performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // The tap must cause no failure, and the new feed's item must then appear.
        assertTrue(AppDriver.waitUntil(() -> shown(main).contains("Robotics team wins contest")));
    }
}
