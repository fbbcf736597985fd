/*
 * Feeds a one-line dropdown from a fixed word list: the adapter starts empty, and its Filter
 * matches each source string case-insensitively against the typed text and swaps in the hits.
 */
package de.velbetia.wiso.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class AdapterAutocomplete extends ArrayAdapter<String> {

	/**
	 * Full source list, kept by reference; the adapter's own items are only the current matches.
	 */
	private Vector<String> objects;

	public AdapterAutocomplete(Context context, Vector<String> vector) {
		super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
		objects = vector;
	}

	@Override
	public Filter getFilter() {
		Filter stringFilter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				Vector<String> resultList = new Vector<String>();

				if(constraint != null) {
					String constraintStr = constraint.toString().toLowerCase(Locale.US).trim();

					for(String object: objects) {
						// Substring match anywhere, not a prefix match: "ana" matches "Banana" at
						// index 1. An empty or all-space constraint trims to "", which every
						// string contains.
						int contains = object.toLowerCase(Locale.US).indexOf(constraintStr);
						if(contains > -1) {
							resultList.add(object);
						}
					}
				}

				filterResults.values = resultList;
				filterResults.count  = resultList.size();

				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				Vector<String> filteredList = (Vector<String>)results.values;

				// When nothing matches, the previous suggestions stay on screen instead of being
				// cleared.
				if(results != null && results.count > 0) {
					clear();

					for(String result : filteredList) {
						add(result);
					}

					notifyDataSetChanged();
				}
			}
		};

		return stringFilter;
	}
}
