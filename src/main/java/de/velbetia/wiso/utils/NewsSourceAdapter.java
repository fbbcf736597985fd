/*
 * List adapter that shows each news source as a row with its title, a parser icon, a faculty icon
 * and an on/off switch. The switch state is kept in the global storage entity under the source's
 * id. getView restores the state from there, and the switch listener writes each change back and
 * saves it. Rows are recycled through convertView, so each call re-binds the row to the item at
 * that position.
 */
package de.velbetia.wiso.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import de.velbetia.wiso.Application;
import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;

import java.util.List;

public class NewsSourceAdapter extends ArrayAdapter<NewsSourceItem> {
    Application app = Application.getInstance();

    public NewsSourceAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

    }

    public NewsSourceAdapter(Context context, int resource, List<NewsSourceItem> items) {
        super(context, resource, items);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Storage.Entity global = app.global();
        View v = convertView;

        if (v == null) {
            LayoutInflater inflater;
            inflater = LayoutInflater.from(getContext());
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            v = inflater.inflate(R.layout.layout_news_source_item, null);
        }

        final NewsSourceItem source = getItem(position);

        if (source != null) {
            TextView sourceText = v.findViewById(R.id.sourceText);
            ImageView facultyImage = v.findViewById(R.id.sourceImage);
            ImageView icon = v.findViewById(R.id.icon);
            // Only the three known parser names set an icon. Any other name leaves the icon
            // unchanged, which on a recycled row is the previous source's icon.
            switch (source.parser) {
                case ("ParserTwitter"):
                    icon.setImageResource(R.drawable.icon_mini_twitter);
                    break;
                case ("ParserFacebook"):
                    icon.setImageResource(R.drawable.icon_mini_facebook);
                    break;
                case ("ParserRSS"):
                    icon.setImageResource(R.drawable.icon_mini_rss);
                    break;
            }
            // faculty is held as text and parsed here, so a non-numeric value throws
            // NumberFormatException. Codes 1 and 2 share an icon, and -1 has its own.
            switch(Integer.parseInt(source.faculty)) {
                case (0):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_phil);
                    break;
                case (1):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_wiwi);
                    break;
                case (2):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_wiwi);
                    break;
                case (3):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_med);
                    break;
                case (4):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_nat);
                    break;
                case (5):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_tech);
                    break;
                case (-1):
                    facultyImage.setImageResource(R.drawable.icon_fakultaet_fau);
                    break;
            }
            final Switch switchBtn = v.findViewById(R.id.sourceSwitch);

            // The listener is replaced before setChecked runs below. Restoring a recycled row's
            // state therefore calls this row's listener rather than the previous source's, writing
            // the same value back under source.id.
            switchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    System.out.println("hey");
                    System.out.println(source.id);
                    System.out.println(isChecked);
                    System.out.println(global.get(source.id));
                    global.set(source.id, isChecked);
                    global.save();
                }
            });

            // When nothing is stored for the id, the switch keeps its current state, such as
            // whatever a recycled row last showed.
            if (global.get(source.id) != null) {
                if (global.get(source.id).bool(true)) {
                    switchBtn.setChecked(true);
                    global.save();
                } else {
                    switchBtn.setChecked(false);
                    global.save();
                }
            }
            global.save();
            // sourceText is null-checked, but the icon and switch views are used without a check,
            // so the layout must contain them.
            if (sourceText != null) {
                sourceText.setText(source.title);
            }
        }
        return v;
    }
}
