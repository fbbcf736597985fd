/*
 * Shows the glossary as a scrollable list and opens a dialog with the HTML description of
 * whichever term is tapped. The list titles come from ContentModule.glossaryList and the
 * descriptions from ContentModule.descList, looked up by the same position. The ModuleGlossary
 * reference is kept in a static field that is set by getInstance or, after a system re-creation,
 * found again in onAttach before the view is built.
 */
package de.velbetia.wiso.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.GlossaryAdapter;
import de.velbetia.wiso.module.ModuleGlossary;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.GlossaryItem;
import de.velbetia.wiso.utils.RSSParser;

import java.util.List;

public class FragmentGlossary extends Fragment {

    private static ModuleGlossary moduleGlossary;
    private ListView list;
    private RSSParser.RSSItem selected;

    List<String> wait = null;
    List<String> list2 = null;

    /**
     * The module is stored statically rather than as an argument, so every instance created
     * afterwards shares it and onAttach can still use it.
     */
    public static FragmentGlossary getInstance(ModuleGlossary moduleIn) {
        moduleGlossary = moduleIn;
        return new FragmentGlossary();
    }

    @Override
    public void onAttach(Context context) {
        // Scans all modules and keeps the last ModuleGlossary it meets.
        if (moduleGlossary == null) // recreated by the system without getInstance
            for (ContentModule m : app.getAllModules())
                if (m instanceof ModuleGlossary)
                    moduleGlossary = (ModuleGlossary) m;
        moduleGlossary.eData = 1;
        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.module_glossary));
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moduleGlossary.eData = 1;
        // inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_glossary, container, false);
        app.Log("davor");

        ListView glossarList;
        ViewGroup group;
        // The list is built in code and placed inside the gList container of the inflated layout,
        // not declared in XML.
        glossarList = new ListView(app);
        group = view.findViewById(R.id.gList);

        // The adapter reads glossaryList directly, so the row order defines the positions that the
        // click handler uses for both lists.
        GlossaryAdapter adapter = new GlossaryAdapter(app, ContentModule.glossaryList);
        glossarList.setAdapter(adapter);
        group.addView(glossarList);
        glossarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder alert_box = new AlertDialog.Builder(getActivity());
                // Title and description are fetched with the same position, so glossaryList and
                // descList must stay index-aligned.
                alert_box.setTitle(ContentModule.glossaryList.get(position));
                TextView text = new TextView(getActivity());
                text.setPadding(app.dpToPx(16), app.dpToPx(16), app.dpToPx(16), app.dpToPx(16));
                GlossaryItem item = ContentModule.descList.get(position);
                // The stripped text is written back into the shared GlossaryItem, so a later tap
                // finds no "<li>" left to remove.
                item.description = item.description.replace("<li>", "");
                // Appending a break after each closing tag puts former list items on separate
                // lines, e.g. "<li>A</li><li>B</li>" becomes "A</li> <br/>B</li> <br/>".
                String description = item.description.replace("</li>", "</li> <br/>");
                app.Log(description);
                text.setText(Html.fromHtml(description));
                // LinkMovementMethod lets anchors in the rendered HTML react to taps inside the
                // dialog.
                text.setMovementMethod(LinkMovementMethod.getInstance());
                text.setLinksClickable(true);
                alert_box.setView(text);
                // The listener is empty because an AlertDialog button dismisses the dialog on its
                // own.
                alert_box.setPositiveButton(app.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert_box.create();
                alert_box.show();
            }
        });
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the news menu resource, which supplies the refresh item handled below.
        inflater.inflate(R.menu.menu_fragment_news, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle item selection
        switch (item.getItemId()) {
            // Returning true marks the refresh item as handled here, so it is not passed on to the
            // superclass.
            case R.id.action_refresh:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void update(boolean force) {
        list.invalidate();
    }

}
