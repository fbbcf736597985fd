/*
 * Lists lecture search results from the planner's storage, showing each lecture's name with its
 * start and end time. search runs on the background task and, when the request succeeds, refills
 * the list with the full lecture vector. The whole result is kept, so a click can swap lecturer
 * keys for the downloaded person nodes before the lecture goes to the details screen through the
 * planner.
 */
package de.velbetia.wiso.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.ui.planner.FragmentDetails;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.UnivisProvider;

public class AdapterSearchLecture extends AdapterSearch {

    private UnivisProvider.Univis fullResult = null;
    private Fragment fragment;
    private ModulePlanner modulePlanner;

    public AdapterSearchLecture(ModulePlanner modulePlanner, Fragment fragment) {
        super();

        this.modulePlanner = modulePlanner;
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given and inflates the row layout only otherwise.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.listitem_search_lecture, parent, false);
        }

        TextView textTitle = view.findViewById(R.id.textTitle);
        TextView textDatetime = view.findViewById(R.id.text_datetime);

        Storage.Node item = listResult.get(position);
        textTitle.setText(item.get("name").string(""));

        // Missing times fall back to empty strings, so a lecture without them shows " - ".
        String beginTime = item.get("starttime").string("");
        String endTime = item.get("endtime").string("");
        textDatetime.setText(beginTime + " - " + endTime);

        return view;
    }

    @Override
    protected void search(String query, AsyncHandler progressHandler) {
        fullResult = modulePlanner.storage.getUnivisLectures(query, semester, progressHandler, true);
        // Drops the nodes flushed during the download and refills the list from the complete
        // lecture vector.
        listResult.clear();
        if (fullResult != null) // null: the request failed
            listResult.addAll(fullResult.vectorLecture);
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
        Storage.Entity lecture = null;
        try {
            // Any failure here, such as a position outside the list or a node that is not an
            // Entity, leaves lecture null, and the click then does nothing.
            lecture = (Storage.Entity)listResult.get(pos);
        }
        catch (Exception e)
        {}

        if (lecture != null)
        {
            //lecture uses the key of the dozent
            //if dozent-info was downloaded, try to resolve the key by replacing it with info
            if (fullResult != null && fullResult.vectorPerson.size() > 0) {
                for (int i = 0, count = lecture.get("dozs").length(); i < count; i++) {
                    Storage.Entity dozent = null;

                    String dozkey = lecture.get("dozs").get(i).string(null);
                    // Keys are compared ignoring case. The loop has no break, so when several
                    // persons match, the last one wins.
                    if (dozkey != null)
                        for (Storage.Entity e : fullResult.vectorPerson)
                            if (e.get("key").string("").equalsIgnoreCase(dozkey))
                                dozent = e;

                    if (dozent != null)
                        lecture.get("dozs").set(dozent.getNode(), i);
                }
            }

            // The planner is the only argument given to FragmentDetails, so the chosen lecture
            // travels in detailsLecture and is stored before the fragment is requested.
            modulePlanner.detailsLecture = lecture;
            fragment.presentFragment(FragmentDetails.getInstance(modulePlanner));
        }
    }
}
