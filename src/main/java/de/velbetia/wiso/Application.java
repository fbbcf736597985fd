/*
 * Process-wide application object that keeps shared state in static fields: the current activity,
 * the persistent storage with its "global_state" entity, the list of content modules and a single
 * progress dialog. onCreate sets the instance, storage and global entity first, init then fills
 * the module list once, and setCurrentActivity must supply an activity before the dialog,
 * keyboard, toast and settings helpers can use it. The loading-indicator methods share the dialog,
 * the timeout handler and the abort handler, and are synchronized so that start, stop and abort
 * see a consistent set. It also offers network checks, main-thread posting, severity-filtered
 * logging and dp-to-pixel conversion.
 */
package de.velbetia.wiso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import de.velbetia.wiso.module.ModuleBeratung;
import de.velbetia.wiso.module.ModuleGlossary;
import de.velbetia.wiso.module.ModuleMaps;
import de.velbetia.wiso.module.ModuleMensa;
import de.velbetia.wiso.module.ModuleNews;
import de.velbetia.wiso.module.ModuleOutdoorMaps;
import de.velbetia.wiso.module.ModulePeople;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.module.ModuleWelcome;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.NewsSourceItem;

import java.util.ArrayList;
import java.util.Vector;

public class Application extends MultiDexApplication {

    public static String browserTitle = "";
    public static String url = "";

    //the currently supported complete set of modules
    private static Vector<ContentModule> vectorModule;

    private static Application instance;
    /**
     * Current activity, null from onCreate until setCurrentActivity runs; showWifiSettings,
     * hideKeyboard, showAppSettings and startLoadingIndicator dereference it directly.
     */
    private static Activity context;

    private static Storage storage;
    private static Storage.Entity global;

    /**
     * Computed once in onCreate from the Android release string.
     */
    private static boolean shouldAnimate;

    /**
     * A non-null dialog means an indicator is showing, and at most one can show at a time.
     */
    private static ProgressDialog m_progressDialog;
    private static Handler m_progressTimeoutHandler;
    /**
     * Called once through abortLoadingIndicator, then cleared.
     */
    private static AsyncHandler m_progressAbortHandler;

    @Override public final void onCreate() {

        super.onCreate();

        instance = this;
        context = null;

        storage = Storage.sharedStorage();

        vectorModule = new Vector<>();

        // Animations are turned off on Android 1, 2 and 3
        if (!Build.VERSION.RELEASE.startsWith("1.") && !Build.VERSION.RELEASE.startsWith("2.") && !Build.VERSION.RELEASE.startsWith("3.")) {
            shouldAnimate = true;
        } else {
            shouldAnimate = false;
        }

        // In our persistent storage we will have a global entity that stores general application state (resp. user preferences)
        global = storage.createEntity("global_state", true);
    }

    public final synchronized void init() {
        // The size check stops repeated calls from adding duplicate modules, and synchronized
        // stops two threads from both filling the list. The order of the adds is the order
        // getAllModules returns.
        if (vectorModule.size()<=0) {
            // Create our content modules
            vectorModule.add(new ModuleNews());
            vectorModule.add(new ModulePlanner());
            vectorModule.add(new ModuleOutdoorMaps());
            vectorModule.add(new ModuleMensa());
            vectorModule.add(new ModuleGlossary());
            vectorModule.add(new ModuleBeratung());
            vectorModule.add(new ModuleWelcome());
            vectorModule.add(new ModuleMaps());
            vectorModule.add(new ModulePeople());
        }
    }

    public static Application getInstance() {
        return instance;
    }

    public void setCurrentActivity(Activity a) {
        Application.context = a;

    }

    public Context context() {
        return Application.context;
    }

    public Storage.Entity global() {
        return global;
    }

    public boolean debug() {
        return false;
    }

    public boolean shouldAnimate() {
        return shouldAnimate;
    }

    public Storage getStorage() {
        return storage;
    }

    public static ArrayList<NewsSourceItem> NewsSourceList = new ArrayList<>();

    /**
     * Returns a new array, which is empty until init has run.
     */
    public ContentModule[] getAllModules() {
        return vectorModule.toArray(new ContentModule[vectorModule.size()]);
    }

    public boolean connected() {
        // Returns true iff there is an active network connection
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Also true while the connection is still being set up, not only once it is established.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public boolean wifi() {
        // Returns true iff there is an active wifi connection
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetwork != null && wifiNetwork.isConnectedOrConnecting();
    }

    public void showWifiSettings() {
        Intent wifiIntent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
        // Needs an activity set through setCurrentActivity.
        context.startActivity(wifiIntent);
    }

    public void runInMainThread(Runnable r) {
        // Make sure the runnable is run in the main thread of our process
        Handler h = new Handler(getMainLooper());
        h.post(r);
    }

    public void setMainThreadPriority(final int priority) {
        // Values outside MIN_PRIORITY..MAX_PRIORITY (1..10) are ignored without notice, and the
        // priority is set by code running on the main thread itself.
        if (priority>Thread.MAX_PRIORITY || priority<Thread.MIN_PRIORITY) return;
        runInMainThread(new Runnable() {
            @Override public void run() {
                Thread.currentThread().setPriority(priority);
            }
        });
    }

    public void startLoadingIndicator(String title, String message, AsyncHandler abortHandler) {
        // Subject falls back from title to message to "". For example, title null and message
        // "Loading" give "Abort Loading" and "Loading timeout".
        String subject = title;
        if (subject == null) subject = message;
        if (subject == null) subject = "";
        startLoadingIndicator(title, message, "Abort "+subject, subject+" timeout", Config.DEFAULT_TIMEOUT, true, abortHandler);
    }

    public synchronized void startLoadingIndicator(String title, String message, final String abortMsg, final String timeoutMsg, long timeoutAbort, boolean canCancel, AsyncHandler abortHandler) {
        // If a dialog is already showing, the call returns and the new abortHandler is not stored,
        // so the earlier one stays in effect.
        if (m_progressDialog!=null) return;
        m_progressAbortHandler = abortHandler;
        m_progressDialog = new ProgressDialog(this.context);
        m_progressDialog.setTitle(title);
        m_progressDialog.setMessage(message);
        m_progressDialog.setCanceledOnTouchOutside(canCancel);
        m_progressDialog.setCancelable(canCancel);
        m_progressDialog.show();

        // Timeout feature: once timeoutAbort has passed we abort showing the progress indicator and respond upon abort
        m_progressTimeoutHandler = new Handler();
        m_progressTimeoutHandler.removeCallbacksAndMessages(null);
        m_progressTimeoutHandler.postDelayed(new Runnable() {
            @Override public void run() {
                abortLoadingIndicator();
                // A toast appears only if the trimmed text is longer than 3 characters, so null or
                // "ok" shows nothing.
                if (timeoutMsg!=null && timeoutMsg.trim().length()>3) {
                    Toast toast = Toast.makeText(Application.context, timeoutMsg, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }, timeoutAbort);

        // Canceling the dialog aborts the indicator as well
        m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                abortLoadingIndicator();
                if (abortMsg!=null && abortMsg.trim().length()>3) {
                    Toast toast = Toast.makeText(Application.context, abortMsg, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }

    /**
     * Can be called repeatedly. It dismisses the dialog and drops the pending timeout but does not
     * call the abort handler, which stays stored until the next abort or successful start.
     */
    public synchronized void stopLoadingIndicator() {
        if (m_progressDialog!=null) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
        }
        if (m_progressTimeoutHandler!=null) {
            m_progressTimeoutHandler.removeCallbacksAndMessages(null);
            m_progressTimeoutHandler = null;
        }
    }

    public synchronized void abortLoadingIndicator() {
        // Stopping first cancels the timeout, so a cancel cannot also trigger the timeout abort
        // later. Clearing the handler afterwards limits abort(null) to one call per start.
        stopLoadingIndicator();
        if (m_progressAbortHandler!=null) {
            m_progressAbortHandler.abort(null);
            m_progressAbortHandler=null;
        }
    }

    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View focused = Application.context.getCurrentFocus();
        if (focused==null) {
            // This forces the keyboard to close if focus is not clear - works fine for our top level views
            focused = Application.context.getWindow().getDecorView().getRootView();
        }
        if (focused!=null) {
            // Hides with HIDE_NOT_ALWAYS, clears focus, then repeats the request with
            // HIDE_IMPLICIT_ONLY and with no flags.
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            if (focused.hasFocus()) focused.clearFocus();
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            inputManager.hideSoftInputFromWindow(focused.getWindowToken(),0);
        }
    }

    public String string(int id) {
        return getResources().getString(id);
    }
    public int color(int id) {
        return getResources().getColor(id);
    }

    // Toast
    public void toast(final String message) {
        // Null or blank messages are dropped. The toast is posted to the main thread and skipped
        // if no activity is set by then.
        if (message==null || message.trim().length()<=0) return;
        runInMainThread(new Runnable() {
            @Override public void run() {
                if (Application.context!=null) {
                    Toast toast = Toast.makeText(Application.context, message, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });
    }
    public void toast(int resId) {
        // The resource text goes through the same blank check as a plain message.
        String message = getResources().getString(resId);
        toast(message);
    }

    // Helper for checking which location is set in the settings
    public boolean useLocation(Config.LOCATION location) {
        Storage.Entity global = global();
        // ALL always passes, even without a global entity.
        if (location==Config.LOCATION.ALL) return true;
        if (global==null) return false;
        // ER reads the "active" flag of location entry 0 and NBG reads entry 1, with false as the
        // default. Any other location value yields false.
        boolean er = (location==Config.LOCATION.ER && global.get("location").get(0).get("active").bool(false));
        boolean nbg = (location==Config.LOCATION.NBG    && global.get("location").get(1).get("active").bool(false));
        return er||nbg;
    }

    public void Log(String message, Config.SEVERITY severity) {
       // Compares enum ordinals, so a message prints when its severity is declared at or after
       // Config.LOG_SEVERITY in the SEVERITY enum. Log(message) uses JUNK.
       if (severity.ordinal()>=Config.LOG_SEVERITY.ordinal()) System.out.println(message);
    }

    public void Log(String message) {
        Log(message,Config.SEVERITY.JUNK);
    }

    public void DLog(String message) {
        Log(message,Config.SEVERITY.DEBUG);
    }
    public void WLog(String message) {
        Log(message,Config.SEVERITY.WARNING);
    }
    public void ELog(String message) {
        Log(message,Config.SEVERITY.ERROR);
    }
    public void CLog(String message) {
        Log(message,Config.SEVERITY.CRITICAL);
    }

    public void showAppSettings() {
        // This show the permission status for our app
        try {
            // Open the specific App Info page:
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI opens this app's own details page, and if no activity handles it
            // the generic app list is opened instead.
            intent.setData(Uri.parse("package:" + getPackageName()));
            context.startActivity(intent);
        } catch ( ActivityNotFoundException e ) {
            // Open the generic Apps page:
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            context.startActivity(intent);
        }
    }

    // Convert dip to pixels
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: density 2.0 turns 16dp into 32, and density 1.5 turns 15dp
        // into 22.5, which rounds to 23.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

}
