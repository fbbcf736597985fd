/*
 * Shows a list of plain strings, one per row, with the view-holder pattern: each inflated row
 * keeps its TextView in its tag, so a reused row skips the lookup.
 */
package de.velbetia.wiso.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.velbetia.wiso.R;

import java.util.List;

public class GlossaryAdapter extends BaseAdapter {

    Context context;
    protected List<String> items;
    LayoutInflater inflater;

    public GlossaryAdapter(Context ctx, List<String> results) {
        // Keeps the caller's own list, so later changes to it show up after notifyDataSetChanged.
        items=results;
        inflater = LayoutInflater.from(ctx);
        this.context=ctx;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell items apart.
        return 0;
    }

    private class ViewHolder {
        TextView text;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.glossaryitem, parent, false);
            holder.text = convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            // Rows handed back for reuse were created by this method, so their tag holds a
            // ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        final String item = items.get(position);
        holder.text.setText(item);

        return convertView;
    }
}
