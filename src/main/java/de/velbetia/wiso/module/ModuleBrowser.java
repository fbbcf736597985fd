/*
 * Defines the maps module: a half-size preview tile titled from string resources, a
 * FragmentBrowser created on first use, and readiness read from the isReady flag, with a try-later
 * text for the not-ready case. The constructor sets only the third faculty flag to 1.
 * AdapterAutocomplete suggests entries from a given vector of strings by matching substrings
 * without regard to case. WebViewJS is a bridge object whose annotated method can be called from
 * page JavaScript.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.ui.FragmentBrowser;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

public final class ModuleBrowser extends ContentModule {
    private FragmentBrowser fragment = null;
    private Vector<Storage.Node> buildings = new Vector<>();
    /**
     * volatile, so a write on one thread is seen by reads on another.
     */
    private volatile boolean loading = false;
    private boolean isReady = false;
    public ProgressBar progress = new ProgressBar(context());
    public WebView webView;
    private Stack<String> mapUrls = null;
    private boolean downloadingMaps = false;
    private int countDownloadMaps = 0;
    private long dateStartedDownload = 0;
    private long estimatedDownloadTime = -1;

    public ModuleBrowser() {
        super();

        title = app.getResources().getString(R.string.module_title_maps);
        previewSize = PreviewSize.HALF;
        faculty[0] = 0;
        faculty[1] = 0;
        faculty[2] = 1;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 0;
    }

    @Override
    protected String moduleId() {
        return "browser";
    }

    @Override
    protected View createPreview(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half, parent, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);

        imageBody.setImageResource(R.drawable.icon_raumsuche);
        iconTitle.setImageResource(R.drawable.icon_raumsuche);
        textTitle.setText(title);
        return preview;
    }

    @Override
    public String notReadyText() {
        return app.string(R.string.maps_try_later);
    }

    @Override
    public boolean isReady() {
        return isReady;
    }
    @Override
    protected void asyncInitData() {
    }

    @Override
    public Fragment getFragment() {
        // Created on the first call and cached, so the module always hands out the same fragment.
        if (fragment == null)
            fragment = FragmentBrowser.getInstance(this);
        return fragment;
    }

    private class AdapterAutocomplete extends ArrayAdapter<String> {
        private Vector<String> objects;
        public AdapterAutocomplete(Vector<String> _objects) {
            // The adapter starts with its own empty list. objects holds every candidate, and only
            // the filter copies matches into the displayed list.
            super(ModuleBrowser.this.context(), android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());

            objects = _objects;
        }

        @Override
        public Filter getFilter() {
            // Filter runs performFiltering on a worker thread and publishResults on the main
            // thread, so the scan of objects stays off the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    Vector<String> matches = new Vector<>();

                    if (constraint != null) {
                        // Both sides are lower-cased with Locale.US, so matching does not depend
                        // on the device language. For example, the constraint " Aud " becomes
                        // "aud" and matches both "Audimax" and "Hall AUD 2". An empty constraint
                        // matches every entry, because indexOf("") returns 0.
                        String search = constraint.toString().toLowerCase(Locale.US).trim();
                        for (String o : objects)
                            if (o.toLowerCase(Locale.US).indexOf(search) > -1)
                                matches.add(o);
                    }

                    // A null constraint yields an empty result with count 0.
                    filterResults.values = matches;
                    filterResults.count = matches.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    Vector<String> matches = (Vector<String>)results.values;

                    // Only a result with at least one match replaces the shown entries; when
                    // nothing matches, the previous suggestions stay.
                    if (results != null && results.count > 0) {
                        clear();
                        for (String o : matches)
                            add(o);
                        notifyDataSetChanged();
                    }
                }
            };
        }
    }

    private class WebViewJS {
        /**
         * Methods marked JavascriptInterface can be called from page scripts once an instance is
         * registered on a WebView with addJavascriptInterface.
         */
        @JavascriptInterface
        public void imageLoaded() {
        }
    }
}
