/*
 * Builds the planner's lecture list from indices into modulePlanner.vectorLectures rather than
 * from the adapter's own items. sort picks a filter (all, today, this week, or lectures without a
 * next date), fills vectorFilteredLectures with matching indices and orders them by next
 * occurrence; the week view also inserts negative day separators. getView renders separators,
 * lectures via ModulePlanner.createLectureView and two fixed tiles after the list, and
 * getRealPosition maps a row back to a lecture index.
 */
package de.velbetia.wiso.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.ui.planner.FragmentOverview;
import de.velbetia.wiso.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class AdapterLecture extends ArrayAdapter<Storage.Entity> {

	private ModulePlanner modulePlanner;
	private FragmentOverview fragmentOverview;
	private Context context;

	// Possible Filters for the List View + Undefined
	public final int FILTER_ALL = 0;
	public final int FILTER_TODAY = 1;
	public final int FILTER_THIS_WEEK = 2;
	public final int FILTER_UNDEFINED = 3;

	/**
	 * -1 means no filter has been applied yet; sort also accepts -1 to mean "reuse the last
	 * filter".
	 */
	private int currentFilter = -1;

	/**
	 * Holds indices into modulePlanner.vectorLectures and, in the week view, separator entries
	 * stored as a Calendar day constant minus 1000 (Monday, 2, becomes -998).
	 */
	private ArrayList<Integer> vectorFilteredLectures = new ArrayList<Integer>();

	/**
	 * Constructor
	 * @param modulePlanner
	 */
	public AdapterLecture(int currentFilter, ModulePlanner modulePlanner, FragmentOverview fragmentOverview) {
		super(fragmentOverview.getContext(), R.layout.listitem_planner_overview); 

		this.modulePlanner    = modulePlanner;
		this.fragmentOverview = fragmentOverview;
		this.context          = fragmentOverview.getContext();

		// If the initial filter is -1, sort returns early while this.currentFilter is still -1,
		// leaving only the two tiles.
		sort(currentFilter);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		// Positions past the filtered entries are the two extra rows counted by getCount: position
		// == size is the UniVis import tile, size + 1 the tile for adding an own lecture; with 5
		// entries, rows 5 and 6 are the tiles.
		if(vectorFilteredLectures.size() == position) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.template_preview_half, parent, false);

			ImageView imageBody = view.findViewById(R.id.imageBody);
			ImageView iconTitle = view.findViewById(R.id.iconTitle);
			TextView textTitle  = view.findViewById(R.id.textTitle);
			TextView facText    = view.findViewById(R.id.facText);

			facText.setText("");
			imageBody.setImageResource(R.drawable.icon_univis);
			iconTitle.setImageResource(R.drawable.icon_add_small);
			textTitle.setText(context.getString(R.string.add_from_univis));

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageBody.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			imageBody.setLayoutParams(params);

		} 
		else if(vectorFilteredLectures.size() < position) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			view = inflater.inflate(R.layout.template_preview_half, parent, false);

			ImageView imageBody = view.findViewById(R.id.imageBody);
			ImageView iconTitle = view.findViewById(R.id.iconTitle);
			TextView textTitle  = view.findViewById(R.id.textTitle);
			TextView facText    = view.findViewById(R.id.facText);

			facText.setText("");
			imageBody.setImageResource(R.drawable.icon_neuer_eintrag);
			iconTitle.setImageResource(R.drawable.icon_neuer_eintrag);
			textTitle.setText(context.getString(R.string.add_own));

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageBody.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			imageBody.setLayoutParams(params);
		} 
		else {
			int lectureID = vectorFilteredLectures.get(position);
			// was a sepearator created?
			if(lectureID < 0) {
				if(convertView != null) {
					convertView.findViewById(R.id.section_name);                    
				} 
				// create sepearator
				view = createSeperatorView(lectureID + 1000, parent);
			} 
			else {
				// create lecture view
				if(convertView != null && convertView.findViewById(R.id.lecture_name) == null) {
					convertView = null;
				}
				view = modulePlanner.createLectureView(lectureID, convertView, parent);
			}
		}
		return view;
	}

	private View createSeperatorView(int day_id, ViewGroup parent) {
		int name;
		LayoutInflater inflater = 
				(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view =  inflater.inflate(R.layout.listitem_planner_seperator, parent, false);

		switch(day_id) {
		case Calendar.TUESDAY:   name = R.string.day_tues; break;
		case Calendar.WEDNESDAY: name = R.string.day_wed;  break;
		case Calendar.THURSDAY:  name = R.string.day_thu;  break;
		case Calendar.FRIDAY:    name = R.string.day_fri;  break;
		case Calendar.SATURDAY:  name = R.string.day_sat;  break;
		case Calendar.SUNDAY:    name = R.string.day_sun;  break;
		default: name = R.string.day_mon;
		}
		((TextView)view.findViewById(R.id.section_name)).setText(name);
		return view;
	}

	@Override
	public int getCount() {
		return vectorFilteredLectures.size() + 2; //one button for univis and one to add a self created lecture
	}

	/**
	 * Sorts in place by each lecture's next occurrence from Utils.nextDateTimeOfLecture, counted
	 * from the given start point; a lecture without a next date is treated as the epoch and sorts
	 * before any later date.
	 */
	public void sortFilteredLecturesByNextDateTime(final Date nextDateTimeFrom) {
		Collections.sort(vectorFilteredLectures, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2) {
				int retVal = 0;
				try {
					Storage.Entity lecture1 = modulePlanner.vectorLectures.get(object1);
					Storage.Entity lecture2 = modulePlanner.vectorLectures.get(object2);

					Date date1 = Utils.nextDateTimeOfLecture(lecture1, nextDateTimeFrom);
					Date date2 = Utils.nextDateTimeOfLecture(lecture2, nextDateTimeFrom);

					if(date1 == null)
				        date1 = new Date(0);
				    if(date2 == null)
				        date2 = new Date(0);

					retVal = date1.compareTo(date2);
				}
				catch(ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				return retVal;
			}
		});
	}

	public void sort(int currentFilter) {
		// Re-selecting the active filter only refreshes the view; the stored indices are kept as
		// last computed.
		if(currentFilter == this.currentFilter) {
			//nothing to do
			notifyDataSetChanged();
			return;
		}
		if(currentFilter == -1) {
			//take last one
			currentFilter = this.currentFilter;
		}
		// Wipe the list before changing it, if it existed before!
		vectorFilteredLectures.clear();
        // i counts every lecture, matched or not, so each stored value is that lecture's index in
        // vectorLectures.
        int i = 0;
		switch (currentFilter){
		case FILTER_ALL:
			for (Storage.Entity lecture : modulePlanner.vectorLectures){
		        vectorFilteredLectures.add(i++);
			}
			sortFilteredLecturesByNextDateTime(null);
			break;
		case FILTER_TODAY:
			Calendar calToday = Calendar.getInstance();

			for (Storage.Entity lecture : modulePlanner.vectorLectures){
				Date dt = Utils.termToNextDate(lecture.get("repeat").string(null), lecture.get("startdate").string(""), lecture.get("enddate").string(""), lecture.get("exclude").string(null), 0);
				if (dt != null){
					Calendar calLecture = Calendar.getInstance();
					calLecture.setTime(dt);

					if (calToday.get(Calendar.YEAR) == calLecture.get(Calendar.YEAR) &&
							calToday.get(Calendar.MONTH) == calLecture.get(Calendar.MONTH) &&
							calToday.get(Calendar.DAY_OF_MONTH) == calLecture.get(Calendar.DAY_OF_MONTH))	    
						vectorFilteredLectures.add(i);
				}
                i++;
			}
			Collections.sort(vectorFilteredLectures, new Comparator<Integer>() {
				@Override
				public int compare(Integer o1, Integer o2) {
					Storage.Entity e1 = modulePlanner.vectorLectures.get(o1);
					Storage.Entity e2 = modulePlanner.vectorLectures.get(o2);

					// A missing start time defaults to "2359" so it sorts last; "09:15" becomes
					// 915. If the first parse fails both values stay -1, if only the second fails
					// only iS2 is -1.
					String s1 = e1.get("starttime").string("2359").replace(":", "");
					String s2 = e2.get("starttime").string("2359").replace(":", "");

					int iS1 = -1, iS2 = -1;
					try {
						iS1 = Integer.parseInt(s1);
						iS2 = Integer.parseInt(s2);                            
					}
					catch(Exception e) { }

					return (iS1 - iS2);
				}

			});

			// Collections.sort is stable, so lectures with equal next occurrences keep the
			// start-time order set just above.
			sortFilteredLecturesByNextDateTime(null);

			break;
		case FILTER_THIS_WEEK:
			Calendar currentDate = Calendar.getInstance();
			Calendar cal = Calendar.getInstance();

			// Steps back one day at a time to the most recent Monday, keeping the current time of
			// day; on a Monday it stays on today.
			while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY){
				cal.add(Calendar.DATE, -1);  // number of days to add                                                      
			}
			Date startOfWeek = cal.getTime();

			for (Storage.Entity lecture : modulePlanner.vectorLectures){
				Date dt = Utils.termToNextDate(lecture.get("repeat").string(null), lecture.get("startdate").string(""), lecture.get("enddate").string(""), lecture.get("exclude").string(null), 0);
				if (dt != null){
					Calendar calLecture = Calendar.getInstance();
					calLecture.setTime(dt);

					if (currentDate.get(Calendar.YEAR) == calLecture.get(Calendar.YEAR) &&
							currentDate.get(Calendar.WEEK_OF_YEAR) == calLecture.get(Calendar.WEEK_OF_YEAR))	    
						vectorFilteredLectures.add(i);
				}
                i++;
			}
			sortFilteredLecturesByNextDateTime(startOfWeek);

			ArrayList<Integer> newArrayWithDateIds = new ArrayList<Integer>();
			int lastDayOfLecture = -1;
			int dateId;

			// Adds a separator before each run of lectures on the same weekday, relying on the
			// date sort above to group them: lectures a and b on Monday and c on Wednesday give
			// [-998, a, b, -996, c] when Utils.dayOfWeek yields Calendar day constants.
			for (Integer lectureIndex : vectorFilteredLectures) {
				Storage.Entity lecture = modulePlanner.vectorLectures.get(lectureIndex);
				dateId = Utils.dayOfWeek(Utils.termToNextDate(lecture.get("repeat").string(null), lecture.get("startdate").string(null), lecture.get("enddate").string(""), lecture.get("exclude").string(null), 0));           
				if (dateId != lastDayOfLecture) {
					lastDayOfLecture = dateId;
					newArrayWithDateIds.add(dateId - 1000); //insert seperator
				}
				newArrayWithDateIds.add(lectureIndex);
			}
			vectorFilteredLectures = newArrayWithDateIds;
			break;
		case FILTER_UNDEFINED:

			for (Storage.Entity lecture : modulePlanner.vectorLectures){
				// Keeps lectures whose next date, computed with a null start date, is null; this
				// list stays in vectorLectures order without sorting.
				if (Utils.termToNextDate(lecture.get("repeat").string(null), null, lecture.get("enddate").string(""), lecture.get("exclude").string(null), 0) == null)
					vectorFilteredLectures.add(i);
                i++;
			}    
			break;
		}
		this.currentFilter = currentFilter;
		notifyDataSetChanged();
	}    

	/**
	 * List rows return their stored entry, which is negative for week separators. For the two
	 * tiles get throws and the fallback places them after the lecture indices: with 3 filtered
	 * entries and 10 lectures, row 3 gives 10 and row 4 gives 11.
	 */
	public int getRealPosition(int position) {

		// Catch if the position is from the last objects in UniVis/Lectures
		int realPosition;
		try {
			realPosition = vectorFilteredLectures.get(position).intValue();
		}
		catch(Exception e) {
			realPosition = position - vectorFilteredLectures.size() + modulePlanner.vectorLectures.size();
		}

		return realPosition;
	}
}
