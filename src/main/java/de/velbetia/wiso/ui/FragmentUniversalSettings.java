/*
 * Builds a settings screen of toggle rows and writes each toggle's state back into the app's
 * global storage entity or into a content module. onAttach loads that entity and seeds a default
 * "location" array the first time, so onCreateView can always read it. onCreateView fills
 * container_0 with one row per content module plus fixed dashboard keys, and fills container_1
 * with one row per stored location. Location toggles save at once, while the other storage toggles
 * stay unsaved until allowBackPressed calls save.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

public class FragmentUniversalSettings extends Fragment {
	/**
	 * Global storage entity taken from app.global() in onAttach; onCreateView and every listener
	 * read or write it, so the fragment must be attached before its view is built.
	 */
	Storage.Entity data = null;
	private String[] arraySpinner;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		title = app.getString(R.string.fragment_title_settings);
		data = app.global();
		
		// Seeds the list only when the key is absent, so locations stored earlier keep their user
		// state; each entry is a dictionary holding a name and an active flag stored as the string
		// "true".
		if(!data.has("location")) {
			Storage.Node loc = new Storage.Node.Array("location");
			Storage.Node sub = new Storage.Node.Dictionary();
			sub.set("name", "Erlangen");
			sub.set("active", "true");
			loc.set(sub);
			
			sub = new Storage.Node.Dictionary();
			sub.set("name", "Nürnberg");
			sub.set("active", "true");
			loc.set(sub);
			data.set(loc);
		}
	}
	
	/**
	 * Inflates one toggle row. With a module, the text and state come from the module and caption
	 * and data_id only matter for the debug check; without one, caption is shown and the state is
	 * read from the storage key data_id.
	 */
	View createCompoundButtonItem(LayoutInflater inflater, ViewGroup parent, final ContentModule module, String caption, final String data_id) {
		View cont = inflater.inflate(R.layout.listitem_settings, parent, false);
		CompoundButton button = cont.findViewById(R.id.settings_item);
		
		if(module != null) {
			button.setText(module.title());
			button.setChecked(module.active());
		} else {
			button.setText(caption);
			// A missing key reads as true, so on first start every dashboard toggle shows as on.
			button.setChecked(data.get(data_id).bool(true));
		}
		
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			private ContentModule contentModule = module;
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// The debug row stores nothing: any change, on or off, only opens the app settings
				// screen.
				if("debug".equals(data_id)) {
					app.showAppSettings();
				} else if(contentModule != null) {
					contentModule.active(checked);
				} else {
					// Only changes the in-memory entity; the change is written out when
					// allowBackPressed calls save.
					data.set(data_id, checked);
				}
			}
		});
		
		return cont;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ContentModule[] modules = app.getAllModules();
		
		View root = inflater.inflate(R.layout.fragment_universal_settings, container, false);
		ViewGroup parent = root.findViewById(R.id.container_0);
		// Cleared first so the rows below are the only children, even if the layout ships with
		// placeholder views.
		parent.removeAllViews();
		View cont;
		
		for(int i = 0, len = modules.length; i < len; i++) {
			cont = createCompoundButtonItem(inflater, parent, modules[i], null, null);
			parent.addView(cont);
		}
		
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.dash_study), "stud");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.dash_library), "lib");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.social_media), "social");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.social_media), "social_wiwi");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.dash_calendar), "term");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.blog), "blog");
		parent.addView(cont);
		cont = createCompoundButtonItem(inflater, parent, null, app.string(R.string.newsletter), "nletter");
		parent.addView(cont);
		
		parent = root.findViewById(R.id.container_1);
		parent.removeAllViews();
		
		// Reads the array seeded in onAttach, so with the defaults this loop builds two rows.
		Storage.Node loc = data.get("location");
		for(int i = 0, len = loc.length(); i < len; i++) {
			final Storage.Node location = loc.get(i);
			LayoutInflater factory = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cont = factory.inflate(R.layout.listitem_settings, parent, false);
			CompoundButton button = cont.findViewById(R.id.settings_item);
			button.setText(location.get("name").string(""));
			button.setChecked(location.get("active").bool(true));
			button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// Stored as a string ("true" or "false") to match the seeded values, and saved
					// at once unlike the other toggles.
					location.set("active", String.valueOf(checked));
					data.save();
				}
			});
			parent.addView(cont);
		}

		// parent now points at container_1, so the debug row appears below the location rows.
		if(app.debug()) {
			cont = createCompoundButtonItem(inflater, parent, null, "debug", "debug");
			parent.addView(cont);
		}
		
		return root;
	}
	
	/**
	 * Writes all pending toggle changes and always allows the back press to go on.
	 */
	public boolean allowBackPressed() {
		data.save();
		
		return true;
	}
}
