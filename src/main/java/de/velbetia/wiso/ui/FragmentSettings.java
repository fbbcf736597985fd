/*
 * Builds a settings screen where the user picks a faculty in a spinner and switches dashboard
 * items on or off. The choice is an index 0 to 5 stored under "fac" in the "shared" preferences;
 * it picks the spinner colour and which faculty's items fill the top container. A general "FAU"
 * section and one section per faculty are built below, and the section of the chosen faculty is
 * then emptied. Toggles write either to a ContentModule or to a boolean key in the shared
 * Storage.Entity held in data. Picking a new faculty resets those keys, saves, and replaces this
 * fragment with a fresh instance.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

public class FragmentSettings extends Fragment {

	
	
	/**
	 * Key/value store from app.global(), set in onAttach; row toggles, the spinner listener and
	 * both save calls use it, so it must be set before onCreateView runs.
	 */
	Storage.Entity data = null;
	/**
	 * Faculty index last applied by the spinner listener in this instance; 33 lies outside the
	 * spinner range 0 to 5, so it matches no position until the listener assigns it.
	 */
	int facult=33;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		((ActivityMain)getActivity()).setActionBarTitle(getResources().getString(R.string.fragment_title_settings));
		// Later callbacks read and write data, so it is assigned here, before any view is built.
		data = app.global();
	}

	/**
	 * Inflates one switch row; pass a module to bind its active flag, or null with a title and a
	 * storage key to bind a boolean entry that reads as false when unset.
	 */
	View createCompoundButtonItem(LayoutInflater inflater, ViewGroup container, final ContentModule module, String title, final String data_id)
	{

		View v = inflater.inflate(R.layout.listitem_settings, container, false);
		CompoundButton button = v.findViewById(R.id.settings_item);


		// For module rows the title argument is ignored, and data_id is only an index string that
		// the listener never uses.
		if (module != null) {
			button.setText(module.title());
			button.setChecked(module.active());
		}
		else {
			button.setText(title);
			button.setChecked(data.get(data_id).bool(false));
		}

		// The captured module and key decide, on each toggle, whether a module or a storage entry
		// changes.
		button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			private ContentModule m = module;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				try {
					// The debug row opens the app settings instead of saving its state, so no
					// "debug" entry is ever written.
					if (data_id.equals("debug")) {
						app.showAppSettings();
						return;
					}

					// Module state goes through active(); plain keys are stored in data but only
					// persisted by a later save().
					if (m != null) {
						m.active(isChecked);
						app.Log(m.toString());
					}
					else
						data.set(data_id, isChecked);
				} catch (Exception e) {
					app.Log(m.toString());
				}
			}
		});

		return v;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		

		
		// Module flags are read per faculty slot: slot 0 is the general FAU set, slots 1 to 5
		// match spinner positions 0 to 4.
		ContentModule[] modules = app.getAllModules();

		ViewGroup c = v.findViewById(R.id.spinner_view);
		// The spinner is created in code and added to spinner_view further down, after its colour
		// and selection are set.
		Spinner spinner = new Spinner(app);
		spinner.setBackgroundColor(app.getResources().getColor(R.color.f2));
		//Faculties
		

		String[] faculties = new String[] {
			    app.getResources().getString(R.string.FacultyTypePhilosophy),
			    app.getResources().getString(R.string.FacultyTypeEconomy),
			    app.getResources().getString(R.string.FacultyTypeNat),
			    app.getResources().getString(R.string.FacultyTypeMedicine),
			    app.getResources().getString(R.string.FacultyTypeTech),
			    app.getResources().getString(R.string.FacultyTypeLaw)
				};
		
		// Array order fixes the positions stored under "fac": 0 philosophy, 1 economy, 2 natural
		// sciences, 3 medicine, 4 technology, 5 law.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(app, 
		    android.R.layout.simple_list_item_1, faculties);

		spinner.setMinimumHeight(100);
		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(adapter); 

		
		
		
		SharedPreferences sharedpreferences = app.getSharedPreferences("shared" , Context.MODE_PRIVATE); 
		sharedpreferences.edit();
		// -1 means no faculty has been chosen yet.
		int fac = sharedpreferences.getInt("fac", -1);
		
		
        
		// Each position gets its own colour; economy and law both use f3.
		switch (fac) {
		case 0: 
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f2));
			break;
		case 1:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f3));
			
			break;
		case 2:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f5));
			
			break;
		case 3:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f4));
			
			break;
		case 4:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f6));
			
			break;
		case 5:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f3));
			
			break;
		// With no stored faculty the spinner uses f1, then falls into default, which does nothing
		// more.
		case -1:
			spinner.setBackgroundColor(app.getResources().getColor(R.color.f1));
		default:
			break;
		}
		
		
		spinner.setSelection(fac);
		 
        // The listener is attached after setSelection; when the spinner reports the restored
        // position, the listener finds it equal to the stored value and returns.
        spinner.setOnItemSelectedListener(itemSelectedListener);
        
        c.addView(spinner);
        
        
        // Top container shows only the selected faculty's items; with -1 or any other value it
        // stays empty.
        c = v.findViewById(R.id.container);
        c.removeAllViews();
        
        SharedPreferences sharedPreferences = app.getSharedPreferences("shared", Context.MODE_PRIVATE);
        int facu = sharedPreferences.getInt("fac", -1);
		
        
		// Case k lists modules whose faculty[k+1] flag is 1, plus that faculty's link and calendar
		// keys; for example, case 2 uses faculty[3] with "fac_nat" and "term_nat".
		switch (facu) {
		case 0:
			
			
			//Faculties
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_phil"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_phil"));
			
			//Components
			for (int i = 0; i < modules.length; i++){
				// Philosophy modules are flagged in slot 1.
				if (modules[i].faculty[1] == 1)
					c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
			}
			
			break;
		case 1:
			for (int i = 0; i < modules.length; i++) {
				if (modules[i].faculty[2] == 1)
					c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
			}
			
			// static modules
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_wiwi"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.blog), "blog_wiwi"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.newsletter), "nletter"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.social_media), "social_wiwi"));
			
			
			
			break;
		case 2:
			//Faculties
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_nat"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_nat"));
			
			//Components
			for (int i = 0; i < modules.length; i++){
				if (modules[i].faculty[3] == 1)
					c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
			}
			
		
			
			break;
		case 3:
			//Faculties
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_med"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_med"));
			
			//Components
			for (int i = 0; i < modules.length; i++){
				if (modules[i].faculty[4] == 1)
					c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
			}
		
			
			break;
		case 4:
			//Faculties
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_tech"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_tech"));
			
			//Components
			for (int i = 0; i < modules.length; i++){
				if (modules[i].faculty[5] == 1)
					c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
			}
		
			
			break;
		// Law has only its link and calendar rows; no module slot is scanned for it.
		case 5:
			//Faculties
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_rewi"));
			c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_rewi"));
		
			
			break;
		default:
			break;
		}
		
		
		// General section under a plain "FAU" header, filled by module flags and fixed keys.
		c = v.findViewById(R.id.container_0);
		c.removeAllViews();
		
		ViewGroup header = v.findViewById(R.id.header_0);
		header.removeAllViews();
		TextView ft = new TextView(app);
		ft.setText("FAU");
		ft.setPadding(10, 0, 0, 0);
		ft.setTextColor(Color.parseColor("#ffffff"));
		header.addView(ft);
		
		//First view items
		//General
		for (int i = 0; i < modules.length; i++) {
			// General modules need slot 0 set and eData equal to 0; other eData values are left
			// out of this list.
			if (modules[i].faculty[0] == 1 && modules[i].eData == 0)
				c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
		}
		// These keys match the ones the spinner listener resets to true on every faculty change.
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_fau"));
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.social_media), "social"));
		
				
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_study), "stud"));
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_library), "lib"));
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.newsletter), "faunletter"));
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_mail), "mail"));
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_box), "box"));
		    
		c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_academy), "academy"));
		    
		
		
		//Economics faculty
		
				
					//Header
					c = v.findViewById(R.id.container_2);
					c.removeAllViews();
					
					// Economy header; container_2 is cleared both before and after the header is
					// built, then filled.
					c = v.findViewById(R.id.header_2);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setTextColor(Color.parseColor("#ffffff"));
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypeEconomy);
					c.addView(ft);
					
					// Same rows as case 1 above: economy modules first, then the fixed economy
					// keys.
					c = v.findViewById(R.id.container_2);
					c.removeAllViews();
					
					//Modules
					for (int i = 0; i < modules.length; i++) {
						if (modules[i].faculty[2] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
					
					// static modules
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_wiwi"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.blog), "blog_wiwi"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.newsletter), "nletter"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.social_media), "social_wiwi"));


					//Natural sciences faculty
					
					//Modules
					c = v.findViewById(R.id.container_3);
					// Natural-sciences modules are added here first.
					for (int i = 0; i < modules.length; i++) {
						if (modules[i].faculty[3] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
					
					//Header
					c = v.findViewById(R.id.header_4);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypeMedicine);
					ft.setTextColor(Color.parseColor("#ffffff"));
					c.addView(ft);
						
					// Medicine section: link and calendar rows, then modules flagged in slot 4.
					c = v.findViewById(R.id.container_4);
					c.removeAllViews();
					
					//Faculties
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_med"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_med"));
					
					//Components
					for (int i = 0; i < modules.length; i++){
						if (modules[i].faculty[4] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
			
					
					
					// Philosophy section goes into container_1; its header_1 is filled afterwards,
					// which does not change the display order.
					c = v.findViewById(R.id.container_1);
					c.removeAllViews();
						
					//Faculties
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_phil"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_phil"));
					
					//Components
					for (int i = 0; i < modules.length; i++){
						if (modules[i].faculty[1] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
						
					//Header
					c = v.findViewById(R.id.header_1);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setTextColor(Color.parseColor("#ffffff"));
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypePhilosophy);
					c.addView(ft);
					
					c = v.findViewById(R.id.header_3);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypeNat);
					ft.setTextColor(Color.parseColor("#ffffff"));
					c.addView(ft);
						
					// container_3 is cleared and rebuilt with the link and calendar rows first,
					// then the slot 3 modules.
					c = v.findViewById(R.id.container_3);
					c.removeAllViews();
					
					//Faculties
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_nat"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_nat"));
					
					//Components
					for (int i = 0; i < modules.length; i++){
						if (modules[i].faculty[3] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
					
					
				
					c = v.findViewById(R.id.header_5);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypeLaw);
					ft.setTextColor(Color.parseColor("#ffffff"));
					c.addView(ft);
						
					// Law section has only link and calendar rows.
					c = v.findViewById(R.id.container_5);
					c.removeAllViews();
					
					//Faculties
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_rewi"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_rewi"));

					
					c = v.findViewById(R.id.header_6);
					c.removeAllViews();
					ft = new TextView(app);
					ft.setPadding(10, 0, 0, 0);
					ft.setText(R.string.FacultyTypeTech);
					ft.setTextColor(Color.parseColor("#ffffff"));
					c.addView(ft);
						
					// Technology section: link and calendar rows, then modules flagged in slot 5.
					c = v.findViewById(R.id.container_6);
					c.removeAllViews();
					
					//Faculties
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.linkFaculty), "fac_tech"));
					c.addView(createCompoundButtonItem(inflater, c, null, app.string(R.string.dash_calendar), "term_tech"));
					
					
					//Components
					for (int i = 0; i < modules.length; i++){
						if (modules[i].faculty[5] == 1)
							c.addView(createCompoundButtonItem(inflater, c, modules[i], null, Integer.toString(i)));
					}
					
					// hide the section of the selected faculty, it is already shown above
					switch (sharedPreferences.getInt("fac", -1)) {
					case 0:
							c = v.findViewById(R.id.view1);
							c.removeAllViews();
							
						break;
					case 1:
						c = v.findViewById(R.id.view2);
						c.removeAllViews();
						
						break;
					case 2:
						c = v.findViewById(R.id.view3);
						c.removeAllViews();
						
						break;
					case 3:
						c = v.findViewById(R.id.view4);
						c.removeAllViews();
						
						break;
					case 4:
						// Position 4 (technology) maps to view6 and position 5 (law) to view5,
						// matching header_6 and header_5 above.
						c = v.findViewById(R.id.view6);
						c.removeAllViews();
						
						break;
					case 5:
						c = v.findViewById(R.id.view5);
						c.removeAllViews();
						
						break;
						
					// When nothing is removed, c still points at container_6, so the debug row
					// below goes there; otherwise it goes into the emptied view of the selected
					// faculty.
					default:
						break;
					}
					
					
					
			
			

					//element to enable debug mode
			if (app.debug())
				c.addView(createCompoundButtonItem(inflater, c, null, "debug", "debug"));
		
		return v;
		
	}

	@Override
	public boolean allowBackPressed() {
		
		// Toggles change data only in memory, so leaving by back press saves them first.
		data.save();
		return true;
		
	}
	
	@Override
	public void onDestroy() {
		// Saves again for exits that skip allowBackPressed.
		data.save();
		super.onDestroy();
	}
	
	 /**
	  * Applies a new faculty choice: stores it, resets the dashboard keys and module states to
	  * that faculty's defaults, then rebuilds the screen.
	  */
	 private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		 
		  @Override
		  public void onItemSelected(AdapterView<?> adapterView, View view,
				  int position, long id) {
			  app.Log("laaaaalala" + position);
			  SharedPreferences sharedpreferences = app.getSharedPreferences("shared" , Context.MODE_PRIVATE); 
				SharedPreferences.Editor e = sharedpreferences.edit();
				int fac = sharedpreferences.getInt("fac", -1);
				
				// A callback for the position already stored changes nothing; this stops a rebuilt
				// fragment from resetting the choices again when its spinner reports the restored
				// selection.
				if (fac == position) {
					return;
				}
				else {
					e.putInt("fac", position);
					// commit writes synchronously, so the fragment built below already reads the
					// new value.
					e.commit();
					// A flag in a separate preferences file marks the faculty change for other
					// screens that read it.
					app.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putBoolean("isNewsChanger", true).apply();
					String faculty = data.get("faculty").string(null);
					app.Log("teeeest"+faculty);
					
				
				
				ContentModule[] modules = app.getAllModules();
				// Every general key is switched back on, discarding earlier user changes to them.
				data.set("blog", true);
				data.set("term_fau", true);
				data.set("social", true);
				data.set("stud", true);
				data.set("lib", true);
				data.set("faunletter", true);
				data.set("mail", true);
				data.set("box", true);
				data.set("academy", true);
				
				    for (int i = 0; i < modules.length; i++) {
				    	
				    	
				    	if (modules[i].faculty[0] == 1 && modules[i].eData == 0) {
							modules[i].active(true);
						}
				    	// After this loop only economy modules (position 1 with slot 2 set) and
				    	// general modules end up active. Example: general module, slot 2 clear,
				    	// position 3: true at 529, false here, true again at 539.
				    	if (position == 1 && modules[i].faculty[2] == 1) {
				    		modules[i].active(true);
				    	}
				    	else {
				    		modules[i].active(false);
				    	}	
				    	
				    	if (modules[i].faculty[0] == 1 && modules[i].eData == 0) {
							modules[i].active(true);
						}	
				    		
				    }
				    app.Log("l aaaaalala" + position);
				    // Philosophy keys are set before the facult check, so they are already on when
				    // that check returns early.
				    if (position == 0) {
				    	data.set("fac_phil", true);
						data.set("term_phil", true);
				    	app.Log("laa aaalala" + position + "   " + facult);
				    	data.set("fac_phil", true);
				    }
				
				
				
					// facult is set only just before this fragment is replaced, so in a new
					// instance it still holds 33 and no spinner position matches it.
					if (position == facult) {
						return;
					}
					
					// All faculty-specific keys are cleared so that only the new faculty's set is
					// switched on below.
					data.set("fac_phil", false);
					data.set("term_phil", false);
					data.set("fac_med", false);
					data.set("fac_nat", false);
					data.set("fac_tech", false);
					data.set("fac_wiwi", false);
					data.set("fac_rewi", false);
					data.set("term_med", false);
					data.set("term_rewi", false);
					data.set("term_tech", false);
					data.set("term_wiwi", false);
					data.set("term", false);
					data.set("blog_wiwi", false);
					data.set("nletter", false);
					data.set("social_wiwi", false);
					data.set("term_nat", false);
					
					
					// Economy also turns on "term", the key its calendar row is bound to.
					switch (position) {
					case 0:
						data.set("term_phil", true);
						data.set("fac_phil", true);
						
						break;


					case 1:
						
						data.set("term", true);
						data.set("blog_wiwi", true);
						data.set("nletter", true);
						data.set("social_wiwi", true);
						data.set("term_wiwi", true);
						data.set("fac_wiwi", true);
						
						break;
					case 2:
						data.set("fac_nat", true);
						data.set("term_nat", true);
						
						break;
					case 3:
						data.set("term_med", true);
						data.set("fac_med", true);
						
						break;
					case 4:
						data.set("fac_tech", true);
						data.set("term_tech", true);
						
						break;
					case 5:
						data.set("fac_rewi", true);
						data.set("term_rewi", true);
						
						break;
						
					default:
						break;
					}
					
					
					
					
					
					// Saved before the swap, so the new fragment reads the reset values.
					data.save();
					facult = position;
					dismissFragment();
					// A fresh instance redraws every section for the new faculty; the old one is
					// dismissed first.
					presentFragment(new FragmentSettings());
			  
				}
		  }

		  @Override
		  public void onNothingSelected(AdapterView<?> adapterView) {
		  }
		 };

}
