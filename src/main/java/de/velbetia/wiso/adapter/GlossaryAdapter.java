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
    protected List<String> caster;
    LayoutInflater inflater;

    public GlossaryAdapter(Context ctx, List<String> results) {
        caster=results;
        inflater = LayoutInflater.from(ctx);
        this.context=ctx;
    }

    @Override
    public int getCount() {
        return caster.size();
    }

    @Override
    public String getItem(int position) {
        return caster.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private class ViewHolder {
        TextView txtModel;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.glossaryitem, parent, false);
            holder.txtModel = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String item = caster.get(position);
        holder.txtModel.setText(item);

        return convertView;
    }
}
