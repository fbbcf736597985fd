/*
 * Shows the planner's lecture list with a stored sort filter and leads from it to the search, edit
 * and detail fragments. Row clicks, the context menu and the add popup map an adapter position to
 * an index in modulePlanner.vectorLectures through getRealPosition. They hand the chosen lecture
 * to the next fragment by setting editLecture or detailsLecture on the shared module before
 * presenting it. The filter choice lives in modulePlanner.data and is saved on pause and on back.
 */
package de.velbetia.wiso.ui.planner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.widget.PopupMenu;

import de.velbetia.wiso.R;
import de.velbetia.wiso.adapter.AdapterLecture;
import de.velbetia.wiso.adapter.AdapterSearchLecture;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentSearch;
import de.velbetia.wiso.utils.Fragment;

public class FragmentOverview extends Fragment {
	private static FragmentOverview instance;
	private static ModulePlanner modulePlanner;
	private View anchor;
	private AdapterLecture adapter;
	private Spinner filter;
	private ListView list;
	
	/**
	 * Keeps a single instance; the module is stored only on the first call, so later calls with
	 * another module still use the first one.
	 */
	public static FragmentOverview getInstance(ModulePlanner mp) {
		if (instance == null) {
			instance = new FragmentOverview();
			modulePlanner = mp;
		}
		return (instance);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().setTitle(getResources().getString(R.string.module_title_planner_overview));
	}
	
	@Override
	public void onAttach(Context context) {
		((ActivityMain)this.getActivity()).setActionBarTitle(getResources().getString(R.string.module_title_planner_overview));
		
		super.onAttach(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_planner_overview, container, false);
		
		anchor = view.findViewById(R.id.anchor);

		list = view.findViewById(R.id.planner_overview_list);
		filter = view.findViewById(R.id.spinner_filter);

		// The adapter is built with the spinner's position before the saved filter is restored on
		// the next line; the listener below re-sorts whenever a selection is reported.
		adapter = new AdapterLecture(filter.getSelectedItemPosition(), modulePlanner, this);

		// Restores the stored filter, 0 when none is stored.
		filter.setSelection((int) modulePlanner.data.get("filter").integer(0));
		filter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Keeps the choice in module data, which is written out in onPause and
				// allowBackPressed, then re-sorts and redraws the rows.
				modulePlanner.data.set("filter", i);
				adapter.sort(i);
				list.invalidateViews();
				list.refreshDrawableState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		list.setAdapter(adapter);

		// Handle listview events
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// getRealPosition maps a row to a lecture index. An index equal to the lecture
					// count opens the search, any larger index opens an empty edit form, and -1 is
					// ignored. With 4 lectures, index 4 opens the search and 5 the edit form.
					int realPosition = adapter.getRealPosition(position);
					int lectureCount = modulePlanner.vectorLectures.size();

					if (lectureCount == realPosition) {
						FragmentSearch childFragment = new FragmentSearch();
						childFragment.setAdapter(new AdapterSearchLecture(modulePlanner, childFragment));
						childFragment.setTitle(app.string(R.string.univis_search));
						presentFragment(childFragment);
					} else if (lectureCount < realPosition) {
						modulePlanner.editLecture = modulePlanner.storage.createEntity("lecture");
						presentFragment(FragmentEdit.getInstance(modulePlanner));
					} else if (realPosition != -1) {
						modulePlanner.detailsLecture = modulePlanner.vectorLectures.get(realPosition);
						presentFragment(FragmentDetails.getInstance(modulePlanner));
					}
				} catch (Exception e) { }
			}
		});
		
		registerForContextMenu(list);
		
		setHasOptionsMenu(true);

		return (view);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_fragment_planner_overview, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			showPopupMenu();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(contextMenu, view, menuInfo);

	    // Edit and Delete are offered only for rows that map to an existing lecture, not for the
	    // search or add rows.
	    if (view.getId() == R.id.planner_overview_list) {
			int position = adapter.getRealPosition(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			if (position >= 0 && position < modulePlanner.vectorLectures.size()) {
				contextMenu.add(ContextMenu.NONE, 1, ContextMenu.NONE, app.string(R.string.edit));
				contextMenu.add(ContextMenu.NONE, 2, ContextMenu.NONE, app.string(R.string.delete));
			}
		}
	  } 

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		// Ids 1 and 2 are the items added in onCreateContextMenu; any other id returns false.
		if (itemId == 1) {
			int realPosition = adapter.getRealPosition(menuInfo.position);

			if (modulePlanner.vectorLectures.size() > realPosition) {
				modulePlanner.editLecture = modulePlanner.vectorLectures.get(realPosition);
				presentFragment(FragmentEdit.getInstance(modulePlanner));
			}
			return (true);
		} else if (itemId == 2) {
			// The index is fixed now, and the confirm dialog removes the lecture at this index.
			final int pos = adapter.getRealPosition(menuInfo.position);
			
			if (modulePlanner.vectorLectures.size() > pos) {
				AlertDialog.Builder ask = new AlertDialog.Builder(getContext());
				
				ask.setTitle(app.string(R.string.delete))
					.setMessage(app.string(R.string.ask_delete))
					.setPositiveButton(app.string(R.string.delete), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							modulePlanner.removeLecture(modulePlanner.vectorLectures.get(pos));
							// The preview is refreshed only while the fragment still has a
							// context.
							if(getContext()!=null){
								modulePlanner.updatePreview(app.shouldAnimate());
							}
						}
					})
					.setNegativeButton(app.string(R.string.do_nothing), null)
					.show();
			}
			return (true);
		}

	    return (false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		modulePlanner.data.save();
	}
	
	/**
	 * Always allows back, after writing out the module data.
	 */
	@Override
	public boolean allowBackPressed() {
		modulePlanner.data.save();
		return (true);
	}
	
	/**
	 * Popup ids 1 and 2 open the search or an empty edit form on the main thread; returning false
	 * leaves the click unconsumed.
	 */
	private void showPopupMenu() {
		PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
		popupMenu.getMenu().add(ContextMenu.NONE, 1, 0, app.getResources().getString(R.string.add_from_univis));
		popupMenu.getMenu().add(ContextMenu.NONE, 2, 0, app.getResources().getString(R.string.add_own));
		
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				final int itemId = item.getItemId();
				
				if (itemId == 1) {
					app.runInMainThread(new Runnable() {
						public void run() {
							presentFragment(
								new FragmentSearch().setAdapter(new AdapterSearchLecture(modulePlanner, FragmentOverview.this)));
						}
					});
				} else if (itemId == 2) {
					app.runInMainThread(new Runnable() {
						public void run() {
							modulePlanner.editLecture = modulePlanner.storage.createEntity("lecture");
							presentFragment(FragmentEdit.getInstance(modulePlanner));
						}
					});
				}
				
				return (false);
			}
		});

		popupMenu.show();
	}

	/**
	 * Re-sorts the adapter with -1 and notifies it so the list redraws from the current lectures.
	 */
	public void update(boolean sort) {
		((AdapterLecture)list.getAdapter()).sort(-1);
		
		list.invalidate();
		((AdapterLecture)list.getAdapter()).notifyDataSetChanged();
	}
}
