/*
 * Shows MapItem entries in Android's stock two-line list row: the short name on the first line,
 * the address on the second.
 */
package de.velbetia.wiso.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import de.velbetia.wiso.utils.MapItem;

import java.util.List;

public class MapItemAdapter extends ArrayAdapter<MapItem> {

    public MapItemAdapter(Context context, List<MapItem> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base call inflates or reuses the row and puts toString() into text1, which the next
        // lines overwrite.
        View view = super.getView(position, convertView, parent);
        MapItem item = getItem(position);

        ((TextView) view.findViewById(android.R.id.text1)).setText(item.shortName);
        ((TextView) view.findViewById(android.R.id.text2)).setText(item.address);
        return view;
    }
}
