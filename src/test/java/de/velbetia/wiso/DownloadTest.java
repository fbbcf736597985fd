/*
 * Checks two download paths. Storage.getFileAsync must report an unreachable server to its handler
 * as an abort. TimeoutAsyncTask must leave a quick task alone and cancel one that outlives its
 * timeout. Both tests listen through recorder and wait with AppDriver.waitUntil, which gives up
 * after about 10 s.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.TimeoutAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloads the content jobs rest on (Storage) and the timeout of their background tasks. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** Records how the handler was told: "run" or "abort", each with its result or reason. */
    private static AsyncHandler recorder(List<Object> told) {
        // Each call adds two entries, the kind and then the value, so index 0 tells run from
        // abort.
        return new AsyncHandler() {
            @Override
            protected void doRun(Object result) {
                told.add("run");
                told.add(result);
            }

            @Override
            protected void doAbort(Object reason) {
                told.add("abort");
                told.add(reason);
            }
        };
    }

    @Test
    public void failedDownloadIsReportedWhenNoCopyIsKept() {
        // The app is started first so that getStorage returns this run's Storage.
        AppDriver.start();
        Storage storage = Application.getInstance().getStorage();

        // a server that can't be reached, when no copy is kept: the caller hears of it
        List<Object> offline = new CopyOnWriteArrayList<>();
        storage.getFileAsync("http://offline.example/plan.xml", recorder(offline), 300000L, false);
        assertTrue(AppDriver.waitUntil(() -> !offline.isEmpty()));
        assertEquals("abort", offline.get(0));
    }

    @Test
    public void timeoutCancelsOnlyTasksThatRunTooLong() {
        // The priority is set first, so the check after execute shows that starting the task
        // leaves the calling thread's priority unchanged.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        List<Object> quickTold = new CopyOnWriteArrayList<>();
        TimeoutAsyncTask quick = new TimeoutAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        };
        quick.execute(2000L, recorder(quickTold));
        assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());
        assertTrue(AppDriver.waitUntil(() -> quick.getStatus() == android.os.AsyncTask.Status.FINISHED));
        // Once the quick task has finished, its handler must stay silent and the task must not be
        // marked cancelled.
        AppDriver.pause(300);
        assertFalse(quick.isCancelled());
        assertEquals(List.of(), quickTold);

        List<Object> slowTold = new CopyOnWriteArrayList<>();
        TimeoutAsyncTask slow = new TimeoutAsyncTask() {
            @Override
            protected Void doInBackground(Void... params) {
                // Sleeps 10 s against a 200 ms timeout, so the abort can only come from the
                // timeout.
                AppDriver.pause(10000);
                return null;
            }
        };
        slow.execute(200L, recorder(slowTold));
        assertTrue(AppDriver.waitUntil(() -> !slowTold.isEmpty()));
        assertEquals("abort", slowTold.get(0));
        // A timeout both tells the handler abort and cancels the task.
        assertTrue(slow.isCancelled());
    }
}
