/*
 * Shows a read-only detail page for one planner lecture, filling seven text sections from the
 * lecture's storage fields and hiding any section whose trimmed text is under three characters.
 * getInstance stores the planner in a static field, and onAttach reads the lecture to show from
 * it, or creates an empty lecture entity when none is set. The options menu offers edit or add
 * depending on the lecture's entity_id: edit hands the lecture to FragmentEdit through the
 * planner, and add stores it through the planner and then refreshes the preview and the menu.
 */
package de.velbetia.wiso.ui.planner;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.utils.Activity;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FragmentDetails extends Fragment {
    /**
     * Static and shared across instances; getInstance must set it before the fragment attaches.
     */
    private static ModulePlanner modulePlanner;
    private Storage.Entity lecture;

    public static FragmentDetails getInstance(ModulePlanner planner) {
        modulePlanner = planner;

        return new FragmentDetails();
    }

    @Override
    public void onAttach(Context context) {
        ((ActivityMain)getActivity()).setActionBarTitle(getResources().getString(R.string.module_title_planner_details));

        // Reads the planner's current selection; with none, a fresh "lecture" entity is made so
        // later get calls have an entity to work on.
        lecture = modulePlanner.detailsLecture;

        if (lecture == null)
            lecture = modulePlanner.storage.createEntity("lecture");

        super.onAttach(context);
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_planner_details, parent, false);
        // Dates show day, short month and year in the device locale.
        SimpleDateFormat dformat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        
        ((TextView)root.findViewById(R.id.planner_details_title)).setText(lecture.get("name").string(""));

        // The stored color is cast to int for the view; lectures without one use the f1 color
        // resource.
        int color = (int)lecture.get("color").integer(app.color(R.color.f1));
        root.findViewById(R.id.lecture_color).setBackgroundColor(color);
        
        TextView container = root.findViewById(R.id.planner_details_ex);
        StringBuilder content = new StringBuilder();
        String text, name;
        Date examDate;
        
        // The date line is added only when the text is longer than three characters and
        // Utils.strtodate parses it; other text is skipped without a message.
        if ((text = lecture.get("exam_date").string(null)) != null && text.length() > 3 && (examDate = Utils.strtodate(text)) != null)
            content.append(app.string(R.string.date)+dformat.format(examDate)+"\n");

        if ((text = lecture.get("exam_start").string(null)) != null)
            content.append(app.string(R.string.start_at)+text+"\n");

        if ((text = lecture.get("exam_end").string(null)) != null)
            content.append(app.string(R.string.end_at)+text+"\n");

        if ((text = lecture.get("exam_duration").string(null)) != null)
            content.append(app.string(R.string.duration)+text+"\n");

        text = content.toString();
        
        // Under three characters of real text counts as empty, so the section body and its heading
        // are both hidden.
        if(text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_ex_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }
        
        container = root.findViewById(R.id.planner_details_notice);
        text = lecture.get("note").string("");

        if (text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_notice_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }
        
        container = root.findViewById(R.id.planner_details_doz);
        content = new StringBuilder();
        
        // doz_text is built once from the "dozs" list and stored on the lecture; later views reuse
        // it, even when it is the empty string from an empty list.
        text = lecture.get("doz_text").string(null);
        
        if(text == null) {
            Storage.Node dozs = lecture.get("dozs");
            for(int i = 0, len = dozs.length(); i < len; i++) {
                Storage.Node doz = dozs.get(i);
                // Parts are joined with spaces and trimmed, so a missing title drops cleanly:
                // title "", first name F and last name L give " F L", which trims to "F L".
                name = doz.get("atitle").string("")+" ";
                name += doz.get("firstname").string("")+" ";
                name += doz.get("lastname").string("");
                name = name.trim();
                content.append(name+"\n");
            }
            text = content.toString();
            lecture.set("doz_text", text);
        }
        
        if (text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_doz_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }
        
        container = root.findViewById(R.id.planner_details_info);
        content = new StringBuilder();
        
        // With a summary, two newlines follow it, but the trim check sees only the summary text
        // itself.
        if ((text = lecture.get("summary").string(null)) != null)
            content.append(text+"\n\n");
        
        text = content.toString();
        
        if(text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_info_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }
        
        container = root.findViewById(R.id.planner_details_ects);
        
        String cred = lecture.get("ects_cred").string(null);
        String orga = lecture.get("ects_organizational").string(null);
        String summary = lecture.get("ects_summary").string(null);
        content = new StringBuilder();
        
        // Each part is added only if present; orga and summary are set apart by blank lines.
        if(cred != null)
            content.append("Credits: "+cred+"\n");
        
        if(orga != null)
            content.append("\n"+orga+"\n");
        
        if(summary != null)
            content.append("\n"+summary+"\n");
        
        text = content.toString();
        
        if (text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_ects_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }
        
        container = root.findViewById(R.id.planner_details_institution);
        content = new StringBuilder();
        
        String orgname = lecture.get("orgname").string(null);
        String orgunit = lecture.get("orgunits").string(null);
        
        // Three newlines leave a clear gap between the organisation name and its units.
        if(orgname != null)
            content.append(orgname+"\n\n\n");
        
        if(orgunit != null)
            content.append(orgunit);
        
        text = content.toString();
        
        if (text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_institution_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }

        container = root.findViewById(R.id.planner_details_orga);
        content = new StringBuilder();

        boolean singleEvent = false;
        // Only the first letter is checked: "w…" adds the weekly label and "s…" the single-event
        // label; any other value adds neither and is treated as repeating.
        if((text = lecture.get("repeat").string(null)) != null) {
            if(text.startsWith("w")) {
                content.append(app.string(R.string.weekly_event));
            } else if(text.startsWith("s")) {
                content.append(app.string(R.string.single_event));
                singleEvent = true;
            }
        }

        String start_date = lecture.get("startdate").string(null);
        // Both the raw string and the parsed date must be present for the date part to appear.
        Date start_date_obj = Utils.strtodate(start_date);

        if(start_date != null && start_date_obj != null) {
            if(singleEvent)
                content.append(app.string(R.string.at_date));
            else
                content.append(app.string(R.string.from_date));

            content.append(dformat.format(start_date_obj));

            String end_date = lecture.get("enddate").string(null);
            Date end_date_obj = Utils.strtodate(end_date);

            // A single event shows only its start date, even when an end date is stored.
            if(end_date != null && end_date_obj != null && !singleEvent) {
                content.append(app.string(R.string.to_date)+dformat.format(end_date_obj));
            }
        }

        // Checks weekdays 1 to 7 against the repeat value and appends ", " plus the short name for
        // each one it contains.
        if(!singleEvent) {
            String repeat = lecture.get("repeat").string(null);

            for(int i = 1; i < 8; i++) {
                if(Utils.termHasDay(repeat, i))
                    content.append(", "+Utils.shortDay(i));
            }
        }

        String start_t = lecture.get("starttime").string(null);

        // An empty start time is handled like a missing one, so no time range is shown and the end
        // time is ignored.
        if(start_t != null && start_t.length() == 0)
            start_t = null;

        if(start_t != null) {
            content.append(app.string(R.string.from_time)+start_t);

            String end_t = lecture.get("endtime").string(null);
            if(end_t != null)
                content.append(app.string(R.string.to_time)+end_t);
        }

        String room = lecture.get("room").string(null);
        // Rooms of three characters or fewer are left out, and a newline comes first only when the
        // text built so far is longer than three characters.
        if(room != null && room.length() > 3) {
            if(content.length() > 3)
                content.append("\n");

            content.append(app.string(R.string.in_room)+room);
        }

        String organizational = lecture.get("organizational").string(null);
        // Same length rule as the room; with earlier content, this adds three newlines in total
        // before the organisational text.
        if(organizational != null && organizational.length() > 3) {
            if(content.length() > 3)
                content.append("\n\n");

            content.append("\n"+organizational);
        }
        
        text = content.toString();

        if (text.trim().length() < 3) {
            container.setVisibility(View.GONE);
            root.findViewById(R.id.planner_details_orga_title).setVisibility(View.GONE);
        } else {
            container.setText(text);
        }

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_planner_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu){
        MenuItem item;

        // An entity_id of -1 shows only the add action; any other id shows only edit, so exactly
        // one of the two is visible.
        if(lecture.entity_id == -1) {
            item = menu.findItem(R.id.action_edit);
            item.setVisible(false);

            item = menu.findItem(R.id.action_add);
            item.setVisible(true);
        } else {
            item = menu.findItem(R.id.action_edit);
            item.setVisible(true);

            item = menu.findItem(R.id.action_add);
            item.setVisible(false);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        //noinspection SimplifiableIfStatement
        if(id == R.id.action_edit) {
            // The edit fragment reads the lecture from the planner's editLecture field, so it is
            // set before FragmentEdit is shown.
            modulePlanner.editLecture = lecture;
            presentFragment(FragmentEdit.getInstance(modulePlanner));
        } else if(id == R.id.action_add) {
            // Adding runs through the planner and reports back through the AsyncHandler; an abort
            // changes nothing here.
            modulePlanner.addLecture(lecture, new AsyncHandler() {
                @Override
                protected void doRun(Object sender) {
                    modulePlanner.updatePreview(false);
                    // Invalidating the menu makes onPrepareOptionsMenu run again, so the add/edit
                    // choice is worked out afresh after adding.
                    ActivityCompat.invalidateOptionsMenu((Activity)getContext());
                }
    
                @Override
                protected void doAbort(Object sender) {
                }
            });
        } else {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }
}
