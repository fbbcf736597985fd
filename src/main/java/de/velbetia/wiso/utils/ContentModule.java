/*
 * Base for a content section that keeps its on/off flag in a stored entity keyed by moduleId and
 * builds a preview view lazily. The constructor reads that entity and, when the module is active,
 * starts loadState. loadState runs asyncInitData once on a background thread and then posts
 * updateUi to the main thread. Turning the module on through active(boolean) saves the flag and
 * triggers the same one-time load. Subclasses supply the preview, the fragment and the id.
 */
package de.velbetia.wiso.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.Storage;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentModule {
    public static List<String> beratungList = new ArrayList<String>();
    public static List<String> beratungdescList = new ArrayList<String>();
    public static List<String> glossaryList = new ArrayList<String>();
    public static List<GlossaryItem> descList = new ArrayList<GlossaryItem>();
    public static List<String> welcomeList = new ArrayList<String>();
    public static List<String> descWelcomeList = new ArrayList<String>();
    public Storage.Entity data;
    public int eData = 0;
    public enum PreviewSize {FULL, HALF}

    protected LinearLayout preview;
    /**
     * active starts true, so a module with nothing stored counts as on; loaded lets the background
     * load start only once.
     */
    private volatile boolean active = true, loaded = false;
    protected PreviewSize previewSize = PreviewSize.FULL;
    protected Application app;
    public Storage storage;
    protected String title = "";
    protected Context context;

    public ContentModule() {
        app = Application.getInstance();
        context = app.context();
        storage = app.getStorage();
        // moduleId and loadState run from this base constructor, so subclass overrides and
        // asyncInitData can run before the subclass's own fields are set.
        loadInternalState();
        if (active) {
            loadState(null);
        }
    }

    public Context context() {
        return context;
    }

    public View getPreview() {
        if (preview == null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            preview = new LinearLayout(app.context());
            params.setMargins(0, 0, 0, 0);
            preview.setPadding(0, 0, 0, 0);
            preview.setLayoutParams(params);
            preview.addView(createPreview(preview));
        }
        return preview;
    }

    /**
     * Refills the existing container instead of replacing it, so a preview already placed in a
     * layout stays attached; if there is no container yet, one is built.
     */
    public void updatePreview(boolean update) {
        if (preview == null) {
            getPreview();
        } else {
            preview.removeAllViews();
            preview.addView(createPreview(preview));
        }
    }

    private Storage.Entity loadInternalState() {
        String id = moduleId();
        // A null id gives no key for the stored entity, so construction fails here.
        if (id == null)
            throw new IllegalArgumentException("ContentModule moduleId() must return a unique string.");

        data = storage.createEntity(id, true);
        // The stored flag is read with the current value passed to bool, and the result becomes
        // active.
        active = data.get("active").bool(active);

        // An entity_id of -1 triggers an immediate save, so a new module gets its record written
        // on first use.
        if (data.entity_id == -1)
            data.save();

        return data;
    }

    private synchronized void loadState(final AsyncHandler handler) {
        // loaded is set under the lock before the thread starts, so calls from both the
        // constructor and active(true) start at most one load. Since it is never reset, a load
        // that fails is not retried.
        if (!loaded) {
            loaded = true;
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        asyncInitData();
                        // View updates must happen on the main thread, so updateUi is posted there
                        // and runs after asyncInitData has returned.
                        app.runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                updateUi();
                            }
                        });
                        if (handler != null) {
                            handler.run(null);
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                        app.Log("Error loading " + title());
                    }
                }
            }.start();
        }
    }

    public PreviewSize previewSize() {
        return previewSize;
    }

    public String title() {
        return title;
    }

    public boolean active() {
        return active;
    }

    public boolean isReady() {
        return true;
    }

    public String notReadyText() {
        return "";
    }

    public abstract Fragment getFragment();

    public void active(boolean active) {
        if (active != this.active) {
            this.active = active;
            save();
            if (this.active) {
                loadState(null);
            }
        }
    }

    public void save() {
        data.set("active", String.valueOf(active));
        data.save();
    }

    protected abstract View createPreview(ViewGroup container);

    protected void asyncInitData() {

    }

    protected void updateUi() {

    }

    protected abstract String moduleId();


    public int[] faculty = new int[6];
}
