/*
 * First-run screen where the user picks one of six faculties. The row index is stored as "fac" in
 * the "shared" preferences, which is what ActivityMain checks to skip this screen. The screen also
 * sets a group of boolean flags in the app.global() entity and switches modules on or off.
 * onCreateView resets the flags and module states to defaults. The click listener applies the
 * shared flags plus those of the chosen faculty, saves them, raises isNewsChanger and moves on to
 * the dashboard.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

public class FragmentFacultyChooser extends Fragment {

    /**
     * Global storage entity, fetched in onAttach so it is ready before onCreateView and the
     * listener write to it.
     */
    Storage.Entity data = null;

    int facult = 33;

    @Override
    public void onAttach(Context context) {
        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.FACULTYCHOOSER));
        data = app.global();

        super.onAttach(context);
    }

    /*
    * Creates a toggle list item bound either to a module or to a stored flag.
    */
    View createCompoundButtonItem(LayoutInflater inflater, ViewGroup container, final ContentModule module,
                                  final String title, final String data_id) {
        View ret = inflater.inflate(R.layout.listitem_settings, container, false);
        CompoundButton item = ret.findViewById(R.id.settings_item);
        // With a module, the text and checked state come from the module; without one, they come
        // from title and the stored flag data_id, which defaults to false.
        if (module != null) {
            item.setText(module.title());
            item.setChecked(module.active());
        } else {
            item.setText(title);
            item.setChecked(data.get(data_id).bool(false));
        }

        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            private ContentModule m = module;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    // The "debug" item opens the app settings and leaves its stored flag
                    // untouched.
                    if (data_id.equals("debug")) {
                        app.showAppSettings();
                        return;
                    }
                    if (m != null) {
                        m.active(isChecked);
                        app.Log(m.toString());
                    } else {
                        data.set(data_id, isChecked);
                    }
                } catch (Exception e) {
                    app.Log(m.toString());

                }
            }
        });
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_faculty_chooser, container, false);
        int length;

        length = app.getAllModules().length;

        final ViewGroup settingsView = ret.findViewById(R.id.spinner_view);
        ListView settings = new ListView(app);

        ContentModule[] modules = app.getAllModules();
        // Flags that are on whatever faculty is chosen; they are only held in memory until
        // data.save() runs.
        data.set("blog", true);
        data.set("term_fau", true);
        data.set("social", true);
        data.set("stud", true);
        data.set("lib", true);
        data.set("faunletter", true);
        data.set("mail", true);
        data.set("box", true);
        data.set("academy", true);

        // All faculty-specific flags are cleared so that a previous choice does not linger.
        data.set("fac_phil", false);
        data.set("term_phil", false);
        data.set("fac_med", false);
        data.set("fac_nat", false);
        data.set("fac_tech", false);
        data.set("fac_wiwi", false);
        data.set("fac_rewi", false);
        data.set("term_med", false);
        data.set("term_rewi", false);
        data.set("term_tech", false);
        data.set("term_wiwi", false);
        data.set("term", false);
        data.set("blog_wiwi", false);
        data.set("nletter", false);
        data.set("social_wiwi", false);
        data.set("term_nat", false);
        // activate only the default modules, deactivate the rest
        int i = 0;
        for (i = 0; i < length; i++) {
            // A module stays on only if faculty[0] is 1 and eData is 0; a module whose eData was
            // set to 1, as FragmentBeratung does with its module, is turned off.
            if (modules[i].faculty[0] == 1 && modules[i].eData == 0) {
                modules[i].active(true);
            } else {
                modules[i].active(false);
            }
        }

        // The order of these rows defines the index stored as "fac" and the cases of the switch in
        // the listener: 0 philosophy, 1 economy, 2 natural sciences, 3 medicine, 4 technology, 5
        // law.
        String[] items = new String[6];
        items[0] = app.getResources().getString(R.string.FacultyTypePhilosophy);
        items[1] = app.getResources().getString(R.string.FacultyTypeEconomy);
        items[2] = app.getResources().getString(R.string.FacultyTypeNat);
        items[3] = app.getResources().getString(R.string.FacultyTypeMedicine);
        items[4] = app.getResources().getString(R.string.FacultyTypeTech);
        items[5] = app.getResources().getString(R.string.FacultyTypeLaw);


        settings.setAdapter(new ArrayAdapter(app, android.R.layout.simple_list_item_1, items));
        SharedPreferences prefs = app.getSharedPreferences("shared", app.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        int fac = prefs.getInt("fac", -1);
        // The listener field is assigned when the fragment is constructed, so it already exists
        // here.
        settings.setOnItemClickListener(itemSelectedListener);
        settingsView.addView(settings);
        return ret;
    }

    private AdapterView.OnItemClickListener itemSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int clicked, long id) {
            SharedPreferences prefs = app.getSharedPreferences("shared", app.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // clicked is the row position from 0 to 5; commit writes synchronously, so the value
            // is on disk before the dashboard opens.
            editor.putInt("fac", clicked);
            editor.commit();
            // id 1 - wiwi;
            // id 2 - naturw;
            // id3 - Med;
            // id4 - tech;
            // id5 - Rewi
            // id 0 - Phil


            app.Log("teeeest" + data.get("faculty").string(null));
            ContentModule[] modules = app.getAllModules();
            data.set("blog", true);
            data.set("term_fau", true);
            data.set("social", true);
            data.set("stud", true);
            data.set("lib", true);
            data.set("faunletter", true);
            data.set("mail", true);
            data.set("box", true);
            data.set("academy", true);

            // Only the economy choice turns on extra modules, namely those whose faculty[2] is 1;
            // other choices keep the module states that onCreateView set.
            for (int i = 0; i < modules.length; i++) {
                if (clicked == 1 && modules[i].faculty[2] == 1) {
                    modules[i].active(true);
                }
            }
            data.set("fac_phil", false);
            data.set("term_phil", false);
            data.set("fac_med", false);
            data.set("fac_nat", false);
            data.set("fac_tech", false);
            data.set("fac_wiwi", false);
            data.set("fac_rewi", false);

            data.set("term_med", false);
            data.set("term_rewi", false);
            data.set("term_tech", false);
            data.set("term_wiwi", false);
            data.set("term", false);

            data.set("blog_wiwi", false);
            data.set("nletter", false);
            data.set("social_wiwi", false);
            data.set("term_nat", false);

            // For example, clicked 2 sets fac_nat and term_nat to true, while every other faculty
            // flag stays false from the step above.
            switch (clicked) {
                case 0:
                    data.set("term_phil", true);
                    data.set("fac_phil", true);
                    break;
                case 1:
                    data.set("fac_wiwi", true);
                    data.set("term", true);
                    data.set("blog_wiwi", true);
                    data.set("nletter", true);
                    data.set("term_wiwi", true);
                    data.set("social_wiwi", true);
                    break;
                case 2:
                    data.set("fac_nat", true);
                    data.set("term_nat", true);
                    break;
                case 3:
                    data.set("term_med", true);
                    data.set("fac_med", true);
                    break;
                case 4:
                    data.set("fac_tech", true);
                    data.set("term_tech", true);
                    break;
                case 5:
                    data.set("fac_rewi", true);
                    data.set("term_rewi", true);
                    break;
            }
            // Persists every flag set in this listener and in onCreateView.
            data.save();
            // Sets isNewsChanger to true in a separate preferences file, "PREFERENCE", not in
            // "shared".
            app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isNewsChanger", true).apply();
            presentFragment(new FragmentDashboard(), false);
        }
    };

    /**
     * Saves the flag changes made in onCreateView even when the user leaves without choosing a
     * faculty.
     */
    public boolean allowBackPressed() {
        data.save();
        return true;
    }

}
