/*
 * Runs a search supplied by a subclass on a background task and feeds its results into the
 * adapter's list in batches on the main thread. searchAsync cancels any running search, clears the
 * list and gives each search a number, so batches from older searches are dropped. The subclass's
 * search hands each found node to the progress handler, which buffers the nodes and posts a flush
 * to the main looper. Subclasses draw the rows and may override the hint, context-menu and click
 * hooks, whose defaults do nothing or return null or false.
 */
package de.velbetia.wiso.adapter;

import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.Config;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.ui.FragmentSearch;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.TimeoutAsyncTask;

import java.util.ArrayList;
import java.util.Vector;

public abstract class AdapterSearch extends ArrayAdapter<Storage.Node> {

    protected Application app;
    /**
     * Empty until the first searchAsync that has a delegate, which copies the delegate's semester
     * here before the search starts.
     */
    protected String semester = "";

    protected ArrayList<Storage.Node> listResult = new ArrayList<>();
    private String currentSearchStr;
    private TimeoutAsyncTask currentSearchTask;
    /**
     * Goes up by one on each searchAsync; a posted flush runs only while the number it captured
     * still equals this value.
     */
    private int searchCount;

    public AdapterSearch() {
        super(Application.getInstance(), R.layout.listitem_search);
        app = Application.getInstance();
    }

    public String hint() {
        return null;
    }

    public String searchHint() {
        return null;
    }

    public boolean hasContextMenu() {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {}
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {}
    public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
        return false;
    }

    /**
     * The row count follows listResult, not the items held by ArrayAdapter itself, so only nodes
     * already flushed into listResult are shown.
     */
    public int getCount() {
        return listResult.size();
    }

    /**
     * Runs on the background task; implementations pass each found node to progressHandler, which
     * casts it to Storage.Node.
     */
    protected abstract void search(String query, AsyncHandler progressHandler);

    public final synchronized void searchAsync(String query, final FragmentSearch delegate, final AsyncHandler handler) {
        if (currentSearchTask != null) {
            currentSearchTask.cancel(true);
            currentSearchTask = null;
        }

        listResult.clear();
        if (delegate != null) {
            delegate.update();
            semester = delegate.getSemester();
        }
        // updates of an earlier search still posted add nothing to this one's list
        final int search = ++searchCount;

        final AsyncHandler progressHandler = new AsyncHandler() {
            private Handler mainHandler = new Handler(app.getMainLooper());
            private Vector<Storage.Node> buffer = new Vector<>();
            private int step = 1;
            // moves the buffered results to the list
            private final Runnable flush = new Runnable() {
                @Override
                public void run() {
                    if (search != searchCount)
                        return;
                    // Vector locks on itself for add, so holding its lock makes the copy and the
                    // clear one step, and no node added by the search thread between them is lost.
                    synchronized (buffer) {
                        listResult.addAll(buffer);
                        buffer.clear();
                    }

                    if (delegate != null)
                        delegate.update();
                }
            };

            @Override
            protected void doProgress(final Object obj) {
                // step counts down to the next flush. While listResult holds fewer than 10 nodes,
                // each result is posted at once. Once it holds 10 or more when a flush is posted,
                // the next nine results wait in the buffer and the tenth posts all ten together.
                step--;
                buffer.add((Storage.Node)obj);
                if (step <= 0) {
                    step = listResult.size() >= 10 ? 10 : 1; //speedup farther down by less often updating

                    mainHandler.post(flush);
                }
            }

            @Override
            protected void doFinally(Object result, Object error) {
                // the results still buffered when the search ends
                mainHandler.post(flush);

                if (handler != null)
                    handler.run(null);
            }
        };

        // doInBackground reads this field, not the query parameter.
        currentSearchStr = query;
        currentSearchTask = new TimeoutAsyncTask() {
            @Override
            protected Void doInBackground(Void... args) {
                search(currentSearchStr, progressHandler);
                progressHandler.run(null);
                return null;
            }
        };

        // Starts the task and hands it the configured default timeout and the progress handler.
        currentSearchTask.execute(Config.DEFAULT_TIMEOUT, progressHandler);
    }

    /**
     * Cancels the running task with interruption but keeps the reference and leaves the list as it
     * is; a later searchAsync cancels it again, which has no effect on a task that has already
     * stopped.
     */
    public synchronized void abortSearch() {
        if (currentSearchTask != null) {
            currentSearchTask.cancel(true);
        }
    }
}
