/*
 * Lists the news feed held by a ModuleNews and opens a tapped entry in a Custom Tab, falling back
 * to the app's own browser fragment when that throws. One fragment instance and its module are
 * kept in static fields, and onAttach recovers the module after the system recreates the fragment.
 * A dialog lets the user pick news sources from Application.NewsSourceList; confirming asks the
 * module to update the feed and refreshes the list adapter. The same dialog opens by itself when
 * the feed exists but is empty.
 */
package de.velbetia.wiso.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.AdapterRSS;
import de.velbetia.wiso.module.ModuleBrowser;
import de.velbetia.wiso.module.ModuleNews;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.NewsItem;
import de.velbetia.wiso.utils.NewsSourceAdapter;

public class FragmentNews extends Fragment
{
    /**
     * Singleton: getInstance creates the fragment once and keeps returning that instance.
     */
    private static FragmentNews instance = null;
    private static ModuleNews moduleNews = null;

    private AdapterRSS adapterRSS = null;
    private ListView list = null;
    private NewsItem selected = null;

    /**
     * The module is stored only on the first call; later calls return the existing fragment and
     * ignore their argument.
     */
    public static FragmentNews getInstance(ModuleNews news)
    {
        if (instance == null)
        {
            moduleNews = news;
            instance = new FragmentNews();
        }
        return instance;
    }

    @Override
    public void onAttach(Context context) {
        // Takes the last ModuleNews among all modules when the static field is empty, so the list
        // still has a feed to show.
        if (moduleNews == null) // recreated by the system without getInstance
            for (ContentModule m : app.getAllModules())
                if (m instanceof ModuleNews)
                    moduleNews = (ModuleNews) m;
        ActivityMain activity = (ActivityMain) getActivity();
        activity.setActionBarTitle(getResources().getString(R.string.fragment_title_news));
        super.onAttach(context);
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState)
    {
        super.onInflate(context, attrs, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Auswahl zurücksetzen
        selected = null;

        // Basis-Layout laden
        View v = inflater.inflate(R.layout.fragment_news, container, false);

        // Liste laden und Adapter setzen
        list = v.findViewById(R.id.news_list);
        // The adapter receives both the module, whose feed it displays, and this fragment.
        adapterRSS = new AdapterRSS(moduleNews, this);
        list.setAdapter(adapterRSS);

        // Event für Klick auf Eintrag festlegen
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The clicked position indexes moduleNews.feed directly, which lines up because
                // the list has no header rows.
                try {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.addDefaultShareMenuItem();
                    builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.f1));
                    builder.setShowTitle(true);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(getActivity(), Uri.parse(moduleNews.feed.get(position).link));
                } catch (Exception e) {
                    // Falls Custom Tabs fehlschlagen, findet der normale Aufruf statt
                    // Ausgewählte News für Browser öffnen
                    selected = moduleNews.feed.get(position);
                    // The link and title are handed over through static Application fields before
                    // the browser module's fragment is presented.
                    Application.url = selected.link;
                    Application.browserTitle = selected.getDetailTitle();

                    // Browser-Modul laden
                    Fragment fragment = (new ModuleBrowser()).getFragment();
                    presentFragment(fragment);
                }
            }
        });

        // Bei leerem Feed Quellenauswahl anzeigen
        if (moduleNews.feed != null && moduleNews.feed.size() == 0) {
            // Only an existing but empty feed opens the source dialog; a null feed skips it.
            showSettingsPopup();
        }

        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_news, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The refresh action opens the source dialog rather than reloading at once; the reload
            // happens when its OK button is pressed.
            case R.id.action_refresh:
                showSettingsPopup();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showSettingsPopup()
    {
        // Hintergrund für den Pop-Up generieren
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeParams.setMargins(10, 10, 10, 10);
        relativeLayout.setLayoutParams(relativeParams);

        // The dialog has no title bar and a white window background; the later setContentView with
        // dialog_news replaces the RelativeLayout as its content.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.setContentView(R.layout.dialog_news);

        // Liste für Quellen füllen
        ListView listView = dialog.findViewById(R.id.sourceList);
        // The source rows are built from the shared static Application.NewsSourceList.
        NewsSourceAdapter adapter = new NewsSourceAdapter(getContext(), R.layout.layout_news_source_item, Application.NewsSourceList);
        listView.setAdapter(adapter);

        // OK-Buttons zum Änderungen übernehmen anlegen
        Button dialogButtonOK = dialog.findViewById(R.id.dialogButtonOK);
        dialogButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes true to the module's feed update, then invalidates the list and notifies
                // the adapter so the rows are redrawn from the feed before the dialog closes.
                moduleNews.updateFeed(true);
                list.invalidate();
                adapterRSS.notifyDataSetChanged();
                dialog.dismiss();
            }
        });

        // Finale Darstellung
        dialog.show();
    }

    /**
     * Redraws the list and tells the adapter its data changed, so the rows reflect the module's
     * current feed.
     */
    public void update(boolean force)
    {
        list.invalidate();
        adapterRSS.notifyDataSetChanged();
    }
}
