/*
 * Provides a search screen whose behaviour comes from a pluggable AdapterSearch. The fragment
 * wires an input box, a search icon, a result list and optional semester checkboxes, and passes
 * clicks, long clicks and context-menu calls on to the adapter. setAdapter, showSemester and
 * setTitle are chained setters meant to be called before onCreateView: the view only wires the
 * list when an adapter is set, and it chooses checkbox visibility from semesterActive. search
 * starts a loading indicator and adapter.searchAsync with an AsyncHandler whose callbacks report
 * an empty result, abort the adapter and restore the hint. update refreshes the count text and the
 * list once the results change.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.AdapterSearch;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.Fragment;

import java.util.Calendar;

/**
 * Fragment with search functionality.
 */
public class FragmentSearch extends Fragment {

    private EditText input;
    private ListView list;
    private TextView status;

    private CheckBox checkSummer;
    private CheckBox checkWinter;
    /**
     * Set only through showSemester; read when the view is built and in getSemester.
     */
    private boolean semesterActive = false;
    private TextView textSearchHint;

    /**
     * When null, the view is built without list, input or search wiring. search checks it for
     * null; update and the context-menu methods assume it is set.
     */
    private AdapterSearch adapter;


    /**
     * Sets the action bar title.
     */
    @Override
    public void onAttach(Context context) {
        ((ActivityMain) getActivity()).setActionBarTitle(getResources().getString(R.string.fragment_title_search));
        super.onAttach(context);
    }


    /**
     * Sets the title field inherited from the base Fragment and returns this so it can be chained
     * with setAdapter and showSemester.
     */
    public FragmentSearch setTitle(String title)
    {
        this.title = title;

        return this;
    }

    /**
     * The Fragment has been created and initialized.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        // create status text
        status = v.findViewById(R.id.text_status);
        // INVISIBLE keeps the status line's space in the layout; update shows it once there are
        // results.
        status.setVisibility(View.INVISIBLE);

        textSearchHint = v.findViewById(R.id.text_search_hint);
        textSearchHint.setVisibility(View.GONE);



        // create search view
        if(adapter != null)
        {
            // init input/adapter/list
            input = v.findViewById(R.id.edit_search);


            // input and list are only assigned inside this branch, so they stay null when no
            // adapter was given.
            list = v.findViewById(R.id.list_result);
            list.setAdapter(adapter);

            // The adapter's search hint is shown before any search, hidden when a search starts,
            // and shown again in doFinally when a search finds nothing.
            String hint = adapter.searchHint();
            if (hint != null)
            {
                textSearchHint.setText(hint);
                textSearchHint.setVisibility(View.VISIBLE);
            }

            hint = adapter.hint();
            if (hint != null)
                input.setHint(hint);

            // list events
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                    adapter.onItemClick(p, v, pos, id);
                }
            });

            // view: list requests context menu
            list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
                    return adapter.onItemLongClick(parent, view, index, id);
                }
            });

            // view: keyboard does search on enter
            input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action starts a search. This path has no minimum
                    // length, unlike the loupe below.
                    if (actionId != EditorInfo.IME_ACTION_SEARCH)
                        return false;
                    // show loading search indicator and start search
                    search(v.getText().toString());
                    app.hideKeyboard();
                    return true;
                }
            });

            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                }
            });

            // view: loupe does search on click
            v.findViewById(R.id.image_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String s = input.getText().toString();
                    // The loupe needs at least three non-space characters: "ab " trims to "ab",
                    // length 2, and is ignored.
                    if (s == null || s.trim().length() <= 2)
                        return;
                    search(s);
                    app.hideKeyboard();
                }
            });

            // init status count
            int c = adapter.getCount();
            if (c > 0) {
                status.setVisibility(View.VISIBLE);
                status.setText(String.valueOf(c) + " " + app.getResources().getString(R.string.results));
            }

            // create context menu
            if (adapter.hasContextMenu())
                registerForContextMenu(list);

        }

        checkSummer = v.findViewById(R.id.checkSummer);
        checkWinter = v.findViewById(R.id.checkWinter);
        // Visibility is decided only here, so a later showSemester call takes effect the next time
        // the view is built.
        if(semesterActive)
        {
            checkSummer.setVisibility(View.VISIBLE);
            checkWinter.setVisibility(View.VISIBLE);

        }
        else
        {
            checkSummer.setVisibility(View.GONE);
            checkWinter.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Update search result list and status message.
     */
    public void update()
    {
        // Zero results hide the status line. The list must exist, since its adapter is cast back
        // to AdapterSearch for notifyDataSetChanged.
        int c = adapter.getCount();
        if (c > 0) {
            status.setVisibility(View.VISIBLE);
            status.setText(String.valueOf(c) + " " + app.getResources().getString(R.string.results));
        } else {
            status.setVisibility(View.INVISIBLE);
        }
        list.invalidate();
        ((AdapterSearch)list.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Search for a string using the callback method.
     */
    public void search(String s) {
        if (adapter != null) {
            textSearchHint.setVisibility(View.GONE);
            // create handler to abort search on timeout/abort etc.
            AsyncHandler h = new AsyncHandler() {

                @Override
                protected void doFinally(Object result, Object reason) {
                    app.stopLoadingIndicator();
                    if (adapter.getCount() == 0) {
                        final String hint = adapter.searchHint();
                        if (hint != null)
                            app.runInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    textSearchHint.setText(hint);
                                    textSearchHint.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }

                @Override
                protected void doRun(Object result) {
                    if (adapter.getCount() == 0) {
                        app.toast(R.string.no_results);
                    }
                }

                @Override
                protected void doAbort(Object reason) {
                    adapter.abortSearch();
                }
            };

            // show loading search indicator and start search
            app.startLoadingIndicator("", app.getResources().getString(R.string.search), h);
            adapter.searchAsync(s, this, h);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        adapter.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return adapter.onContextItemSelected(item);
    }

    public FragmentSearch setAdapter(AdapterSearch adapter)
    {
        this.adapter = adapter;
        return this;
    }

    public FragmentSearch showSemester(boolean value)
    {
        semesterActive = value;
        return this;
    }

    /**
     * Builds a semester code from the checkboxes. Summer alone gives the year plus "s", winter
     * alone gives a year plus "w", and neither gives "". The result is "" when the semester boxes
     * are disabled or the view has not been built yet.
     */
    public String getSemester()
    {
        if(semesterActive && checkSummer != null && checkWinter != null) {
            String result = "";

            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH);

            String summer = "";
            if (checkSummer.isChecked())
                summer = String.valueOf(year) + "s";

            // both semesters checked yields an empty result
            if (checkWinter.isChecked()) {
                // summer is shorter than 3 only when the summer box is unchecked. For example,
                // winter alone in February of year Y gives "(Y-1)w", and in October gives "Yw".
                if (summer.length() < 3) // January to March: the winter semester begun the year before
                    result = String.valueOf(month < Calendar.APRIL ? year - 1 : year) + "w";
            }
            else
                result = summer;

            return result;
        }
        else
            return "";
    }

    /**
     * An item in the search result.
     */
    public static class SearchItem {
        /**
         * Plain data holder for one result row; the fields have no setters or checks and may be
         * null.
         */
        public String body;
        public String desc;
        public String title;
    }
}
