/*
 * Loads the building records for the maps module in the background, then downloads every floor's
 * map image once, as long as a stored update flag asks for it, and reports whether the module is
 * ready. Data flows from asyncInitData into loadMapsData, whose callback fills buildings and reads
 * the "needupdate" flag of the "maps_version" entity. When the flag is set, it starts
 * downloadMapImages at once on Wi-Fi, or asks the user with a dialog otherwise. downloadMapImages
 * fetches the URLs one after another and finally clears the flag. The loading, downloadingMaps,
 * mapUrls and isReady fields are shared between these steps, and isReady() restarts a pending
 * download when conditions allow.
 */
package de.velbetia.wiso.module;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.ui.FragmentMaps;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

import java.util.Date;
import java.util.Stack;
import java.util.Vector;

/**
 * ModuleMaps.java
 *
 * {@link ModuleMaps} contains all data for the maps module.
 *
 */
public final class ModuleMaps extends ContentModule {

    /**
     * <p>
     * <var>buildings</var> holds the buildings which have been downloaded
     * by using {@link Storage#getBuildingsAsync(AsyncHandler, long, boolean)}
     * </p>
     */
    public Vector<Storage.Node> buildings = new Vector<Storage.Node>();

    /**
     * <p>
     * <var>fragment</var> holds the current {@link FragmentMaps} that is
     * contained in this module.
     * </p>
     */
    private FragmentMaps fragment = null;

    /**
     * <p>
     * <var>loading</var> holds the current state whether or not this class
     * is still busy loading map data
     * </p>
     */
    private volatile boolean loading = false;

    /**
     * Becomes true only when the flag says no update is needed or when every map image has been
     * fetched; it is never set back to false here.
     */
    private boolean isReady = false;

    /**
     * <p>
     * {@link #mapUrls} contains a {@link Stack} which, in the background,
     * holds all {@link String}s of the Urls from where the map image files
     * need to be downloaded. In this queue, items can be added when they're
     * about to be downloaded and removed, once they're downloaded (even in
     * case of an error). Once the queue is empty, all files have finished
     * to download.
     * </p>
     */
    private Stack<String> mapUrls = null;
    /**
     * Guards against starting a second download pass while one is running; countDownloadMaps keeps
     * the number of URLs queued at the start of the pass.
     */
    private boolean downloadingMaps = false;
    private int countDownloadMaps = 0;

    /**
     * Start time of the pass in milliseconds, and the estimated remaining milliseconds, which is
     * -1 while no download runs.
     */
    private long dateStartedDownload = 0;
    private long estimatedDownloadTime = -1;

    /**
     * <p>
     * <br/>Initialize the {@link ContentModule} for the Maps header.
     * <br/>Set <var>faculty</var> so that only the faculty at index 2 is
     * enabled for this module.
     * </p>
     */
    public ModuleMaps() {
        title = app.getResources().getString(R.string.module_title_maps);
        previewSize = PreviewSize.HALF;
        // Of the six faculty slots, only index 2 is set to 1.
        faculty[0] = 0;
        faculty[1] = 0;
        faculty[2] = 1;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 0;
    }

    /**
     * Starts loading without a loading indicator.
     */
    @Override protected void asyncInitData() {
        loadMapsData(false);
    }

    /**
     * The method is synchronized and checks the loading flag, so a call made while a request is in
     * flight returns without doing anything; doFinally resets the flag.
     */
    private synchronized void loadMapsData(boolean showIndicator) {
        if(!loading) {
            loading = true;
            AsyncHandler callback = new AsyncHandler() {
                // Partial results are appended as they arrive, so the list can hold entries twice
                // until doFinally replaces it.
                @Override protected void doProgress(Object result) {
                    if(result == null) {
                        return;
                    }
                    Vector<Storage.Node> tmpBuildings =
                            (Vector<Storage.Node>) result;
                    if(tmpBuildings.size() > 0) {
                        ModuleMaps.this.buildings.addAll(tmpBuildings);
                    }
                }
                protected void doFinally(Object result, Object err) {
                    if(result != null) {
                        // The list is cleared before the final result is added, so entries
                        // appended during progress are not doubled.
                        ModuleMaps.this.buildings.clear();
                        ModuleMaps.this.buildings.addAll((Vector<Storage
                                .Node>) result);
                        Storage.Entity e = storage.createEntity("maps_version",
                                true);
                        // A missing flag defaults to true, so the first run with no saved entity
                        // downloads the maps.
                        boolean needUpdate = e.get("needupdate").bool(true);
                        if (needUpdate) {
                            if (app.wifi()) {
                                downloadMapImages();
                            } else {
                                // The dialog is built on the main thread; its "later" button has
                                // no listener, so the download waits until isReady() finds Wi-Fi
                                // and retries.
                                app.runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(context())
                                                .setTitle(app.string(R.string
                                                        .wifi_recommended_title))
                                                .setMessage("\""+app
                                                        .string(R.string
                                                        .app_name)+"\""+app.
                                                        string(R.string
                                                                .wifi_recommended_text))
                                                .setPositiveButton(app.string(R
                                                                .string
                                                                .wifi_recommended_do_it),
                                                        new DialogInterface
                                                                .OnClickListener() {
                                                            @Override
                                                            public void onClick
                                                                    (DialogInterface dialog, int which) {
                                                                downloadMapImages();
                                                            }
                                                        })
                                                .setNeutralButton(app.string(R
                                                                .string
                                                                .wifi_recommended_settings),
                                                        new DialogInterface
                                                                .OnClickListener() {
                                                            @Override
                                                            public void onClick
                                                                    (DialogInterface dialog, int which) {
                                                                app.showWifiSettings();
                                                            }
                                                        })
                                                .setNegativeButton(app.string(R
                                                        .string
                                                        .wifi_recommended_later), null).show();
                                    }
                                });
                            }
                        } else {
                            // No update is needed, so the already-stored images are enough and the
                            // module is ready.
                            isReady = true;
                        }
                    }
                    // This runs even when the result is null, so a failed load frees a later call
                    // to try again while isReady stays false.
                    loading = false;
                    app.stopLoadingIndicator();
                }
            };

            if(showIndicator) {
                // The indicator is tied to the same callback, and doFinally stops it.
                app.startLoadingIndicator("", "", callback);
            }
            storage.getBuildingsAsync(callback, -1, true);
        }
    }

    private synchronized void downloadMapImages() {
        if(!downloadingMaps) {
            downloadingMaps = true;
            // Gathers the map URL of every floor of every building; floors with no "map" value are
            // skipped.
            mapUrls = new Stack<>();
            int countBuildings = buildings.size();
            for (int i = 0; i < countBuildings; i++) {
                Storage.Node tmpFloors = buildings.get(i).get("floor");
                int countFloors = tmpFloors.length();
                for (int j = 0; j < countFloors; j++) {
                    String tmpUrl = tmpFloors.get(j).get("map").string(null);
                    if (tmpUrl != null) {
                        mapUrls.push(tmpUrl);
                    }
                }
            }
            countDownloadMaps = mapUrls.size();
            dateStartedDownload = new Date().getTime();

            // Each run starts one download; its completion posts the same Runnable back to the
            // main thread, so files are fetched one at a time until the stack is empty.
            Runnable r = new Runnable() {
                Runnable that = null;

                @Override
                public synchronized void run() {
                    // Keeps a reference to this Runnable so the nested AsyncHandler can reschedule
                    // it.
                    that = this;
                    if (!mapUrls.empty()) {
                        // The URL is only peeked; it is popped after its download ends, so the
                        // remaining count still includes the file that just finished.
                        String tmpUrl = mapUrls.peek();
                        storage.getFileAsync(
                                "http://www.appdata.zuv.fau.de/api_wiso_maps/" + tmpUrl, new AsyncHandler() {
                                    protected void doFinally(Object result, Object err) {
                                        // When both result and err are null, the URL stays on the
                                        // stack and the next run requests it again.
                                        if (result != null || err != null) {
                                            // Hier kann man die download-Queue überwachen.
                                            int remaining = mapUrls.size();
                                            int downloaded = countDownloadMaps - remaining;
                                            long timeNow = new Date().getTime();
                                            long timePassed = timeNow - dateStartedDownload;
                                            // Example: with 10 maps queued, 7 still on the stack
                                            // and 6000 ms passed, downloaded is 3, timePerMap is
                                            // 2000 ms and the estimate is 14000 ms.
                                            float timePerMap = (float) timePassed / downloaded;
                                            estimatedDownloadTime = (long)(remaining * timePerMap);
                                            mapUrls.pop();
                                        }
                                        app.runInMainThread(that);
                                    }
                                }, -1, true);
                    } else {
                        // Once the stack is empty, the download state is reset and the flag is
                        // saved as false, so later loads mark the module ready without
                        // downloading.
                        that = null;
                        mapUrls = null;
                        downloadingMaps = false;
                        countDownloadMaps = 0;
                        dateStartedDownload = 0;
                        estimatedDownloadTime = -1;
                        Storage.Entity e = storage.createEntity("maps_version", true);
                        e.set("needupdate", false);
                        e.save();
                        isReady = true;
                    }
                }
            };
            // The first download starts on the calling thread; later ones run on the main thread.
            r.run();
        }
    }

    @Override protected View createPreview(ViewGroup container) {
        LayoutInflater inflater =
                (LayoutInflater)app
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half,
                container, false);
        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView imageLogo = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);
        TextView textQuickInfo = preview.findViewById(R.id.facText);
        // Fake Preview lässt sich so erstellen
        textQuickInfo.setText("WISO");
        imageBody.setImageResource(R.drawable.icon_raumsuche);
        imageLogo.setImageResource(R.drawable.icon_raumsuche);
        textTitle.setText(title);
        return preview;
    }

    @Override public String notReadyText() {
        return app.string(R.string.maps_try_later);
    }

    @Override public boolean isReady() {
        // Retries a pending download only after buildings have loaded, when no load or download is
        // running and Wi-Fi is on.
        if (!isReady && !loading && !buildings.isEmpty() && !downloadingMaps && app.wifi()) {
            Storage.Entity e = storage.createEntity("maps_version", true);
            boolean needUpdate = e.get("needupdate").bool(true);
            if (needUpdate) {
                downloadMapImages();
            }
        }
        return isReady;
    }

    @Override public Fragment getFragment() {
        // Created on first use and reused on later calls.
        if(fragment == null)
            fragment = FragmentMaps.getInstance(this);
        return fragment;
    }

    /**
     * Fixed identifier of this module.
     */
    @Override protected String moduleId() {
        return "maps";
    }
}
