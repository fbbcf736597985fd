/*
 * Defines the outdoor-maps tile. The constructor sets its title from resources, a half-size
 * preview and its faculty flags. createPreview inflates the half preview template and fills it
 * with the maps icon and the title, and getFragment hands out the screen for this module.
 */
package de.velbetia.wiso.module;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import de.velbetia.wiso.R;
import de.velbetia.wiso.ui.FragmentOutdoorMaps;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

public final class ModuleOutdoorMaps extends ContentModule {
    /**
     * Created on the first getFragment call and reused after that, so every caller gets the same
     * screen for this module.
     */
    private FragmentOutdoorMaps fragment = null;
    public GoogleMap map;
    public Button navButton;
    public TextView textShortName;
    public TextView textAddress;
    public TextView textName;

    public ModuleOutdoorMaps() {
        title = app.getResources().getString(R.string.module_title_outdoor_maps);
        previewSize = PreviewSize.HALF;
        // Entry 2 is the only one of faculty entries 0 to 5 set to 1; the other five are 0.
        faculty[0] = 0;
        faculty[1] = 0;
        faculty[2] = 1;
        faculty[3] = 0;
        faculty[4] = 0;
        faculty[5] = 0;
    }

    @Override
    protected String moduleId() {
        return "outdoor_maps";
    }

    @Override
    protected View createPreview(ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View preview = inflater.inflate(R.layout.template_preview_half, parent, false);

        ImageView imageBody = preview.findViewById(R.id.imageBody);
        ImageView iconTitle = preview.findViewById(R.id.iconTitle);
        TextView textTitle = preview.findViewById(R.id.textTitle);

        // The same maps icon fills both the body image and the title icon of the half-size tile.
        imageBody.setImageResource(R.drawable.icon_maps);
        iconTitle.setImageResource(R.drawable.icon_maps);
        textTitle.setText(title);
        return preview;
    }

    @Override
    public Fragment getFragment() {
        if (fragment == null)
            fragment = FragmentOutdoorMaps.getInstance(this);
        return fragment;
    }
}
