/*
 * Shows Application.url in a WebView with a progress bar and keeps every link loading inside that
 * view. The module comes from a static field set by getInstance, or is created anew when the
 * system recreates the fragment. The WebView is stored in moduleBrowser.webView, so state saving
 * and the refresh item reach the current view through the module. onSaveInstanceState saves the
 * page history that onCreateView restores, and onPause calls the module's save.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.module.ModuleBrowser;
import de.velbetia.wiso.utils.Fragment;

/**
 * Fragment showing a web page in an embedded browser.
 */
public class FragmentBrowser extends Fragment {

    /**
     * Set by getInstance just before the fragment is constructed; a system recreation finds it
     * null and creates a fresh ModuleBrowser.
     */
    private static ModuleBrowser moduleBrowser;

    /**
     * Visible from page start to page finish; its value follows the WebChromeClient progress from
     * 0 to 100.
     */
    private ProgressBar progressBar;

    /**
     * Creates the fragment for the given module.
     *
     * @param module The module to use in this page.
     * @return The new fragment.
     */
    public static FragmentBrowser getInstance(ModuleBrowser module) {
        moduleBrowser = module;
        return new FragmentBrowser();
    }

    @Override
    public void onAttach(Context context) {
        if (moduleBrowser == null) // recreated by the system without getInstance
            moduleBrowser = new ModuleBrowser();
        ((ActivityMain) getActivity()).setActionBarTitle(Application.browserTitle);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View ret = inflater.inflate(R.layout.fragment_browser, container, false);
        final WebView webView;
        // Required so that onCreateOptionsMenu is called and the refresh item appears.
        setHasOptionsMenu(true);
        // Handing the view to the module lets onSaveInstanceState and the refresh item act on the
        // view created here.
        moduleBrowser.webView = webView = ret.findViewById(R.id.browser);
        webView.getSettings().setJavaScriptEnabled(true);
        progressBar = ret.findViewById(R.id.progressBar);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of passing the link to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // INVISIBLE hides the bar but keeps its space in the layout, so the page does not
                // shift when loading ends.
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }
        });
        // turned or recreated by the system: the page and history it had, else the page asked for
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
            webView.loadUrl(Application.url);

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the back/forward history into the bundle that restoreState reads in onCreateView.
        moduleBrowser.webView.saveState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Calls the module's save every time the fragment pauses.
        moduleBrowser.save();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_browser, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the refresh item is handled here; any other item returns false, so it is not
        // consumed.
        if (item.getItemId() == R.id.action_refresh) {
            moduleBrowser.webView.reload();
            result = true;
        }
        return result;
    }
}
