/*
 * Shows the entries of ContentModule.beratungList in a list, and on a tap opens a dialog with the
 * matching HTML text from ContentModule.beratungdescList. The module comes from a static field
 * that getInstance sets, or from the app's module list when the system recreates the fragment.
 * Both lists are read at the same position, so they must have the same length and order.
 */
package de.velbetia.wiso.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.GlossaryAdapter;
import de.velbetia.wiso.module.ModuleBeratung;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.RSSParser;

import java.util.List;

public class FragmentBeratung extends Fragment {
    /**
     * Static so that the instance created by the system, which skips getInstance, can still reach
     * the module.
     */
    private static ModuleBeratung moduleBeratung;
    private ListView list;
    private RSSParser.RSSItem selected;

    List<String> wait = null;
    List<String> list2 = null;


    public static FragmentBeratung getInstance(ModuleBeratung moduleBeratung) {
        FragmentBeratung.moduleBeratung = moduleBeratung;
        return new FragmentBeratung();
    }

    @Override
    public void onAttach(Context context) {
        if (moduleBeratung == null) // recreated by the system without getInstance
            for (ContentModule m : app.getAllModules())
                if (m instanceof ModuleBeratung)
                    moduleBeratung = (ModuleBeratung) m;
        // FragmentFacultyChooser turns on only modules whose eData is 0 when it resets defaults,
        // so this module is left off there after this fragment has been attached.
        moduleBeratung.eData = 1;
        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.BERATUNG));
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        moduleBeratung.eData = 1;
        View view = inflater.inflate(R.layout.fragment_glossary, container, false);
        app.Log("davor");
        ListView menuList;
        // The list view is built in code and placed into the gList container of the glossary
        // layout.
        menuList = new ListView(app);
        ViewGroup listContainer = view.findViewById(R.id.gList);

        menuList.setAdapter((new GlossaryAdapter(app, ContentModule.beratungList)));

        listContainer.addView(menuList);
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The row position indexes both lists; tapping the third row uses
                // beratungList.get(2) as the title and beratungdescList.get(2) as the text.
                builder.setTitle(ContentModule.beratungList.get(position));
                TextView textView = new TextView(getActivity());
                textView.setPadding(app.dpToPx(16), app.dpToPx(16), app.dpToPx(16), app.dpToPx(16));
                String text = ContentModule.beratungdescList.get(position);
                // Opening tags are dropped and a break follows each closing tag, so
                // "<li>A</li><li>B</li>" becomes "A</li> <br/>B</li> <br/>" and each item ends on
                // its own line.
                text = text.replace("<li>", "");
                text = text.replace("</li>", "</li> <br/>");


                app.Log(text);
                textView.setText(Html.fromHtml(text));
                // Without LinkMovementMethod the anchors in the HTML would be shown but could not
                // be tapped.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                textView.setLinksClickable(true);

                builder.setView(textView);
                // The listener does nothing, so the button only closes the dialog.
                builder.setPositiveButton(app.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.create();
                builder.show();
            }
        });
        return view;
    }

    private void update(boolean ok) {

        list.invalidate();
    }
}
