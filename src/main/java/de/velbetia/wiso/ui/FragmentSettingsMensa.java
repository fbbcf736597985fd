/*
 * Shows a full-screen dialog where the user picks a price tier and a mensa from the module's menu
 * list, and writes each choice into the module's data entity, saving it at once. getInstance hands
 * the module over through a static field, and onCreateView searches the app's modules for one if
 * that field is empty. The tier radio buttons save on every change. Tapping a mensa row saves it,
 * resets the module's selected date to now and dismisses the dialog. onDismiss then asks the
 * module's fragment to update.
 */
package de.velbetia.wiso.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModuleMensa;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.DialogFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class FragmentSettingsMensa extends DialogFragment {
	/**
	 * Static, so the module set by getInstance is still there when onCreateView runs on the new
	 * instance; it is shared by every instance of this dialog.
	 */
	private static ModuleMensa moduleMensa;

	public static FragmentSettingsMensa getInstance(ModuleMensa module){
		moduleMensa = module;
		return new FragmentSettingsMensa();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs in onStart because getDialog() has a window by then; this stretches the dialog to
		// fill the screen in both directions.
		getDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Holds the name views of the rows currently shown, so a tap can reset the highlight on all of
	 * them; it is cleared on each onCreateView so views from an earlier layout are not kept.
	 */
	private Vector<TextView> mensaViews = new Vector<>();
	
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// If several ModuleMensa instances are registered, the last one in the list wins; if none
		// is found, moduleMensa stays null.
		if (moduleMensa == null) // recreated by the system without getInstance
			for (ContentModule m : app.getAllModules())
				if (m instanceof ModuleMensa)
					moduleMensa = (ModuleMensa) m;
		getDialog().setTitle(app.string(R.string.fragment_title_mensa_settings));
		final View mainView = inflater.inflate(R.layout.fragment_mensa_settings, container);
		RadioGroup radioGroup = mainView.findViewById(R.id.radioGroupPrice);
		// The listener is attached before the check() calls below, so the initial check fires it
		// too and re-saves the tier; a stored value of 5 selects the student button and is
		// rewritten as "0".
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if (id == R.id.radioStud) {
					moduleMensa.data.set("tier", "0");
					moduleMensa.data.save();
				} else if (id == R.id.radioEmpl) {
					moduleMensa.data.set("tier", "1");
					moduleMensa.data.save();
				} else if (id == R.id.radioGuest) {
					moduleMensa.data.set("tier", "2");
					moduleMensa.data.save();
				}

			}
		});
		int tier;
		// The tier is stored as a string but read through integer(0), so a missing value yields 0
		// and shows the student price.
		tier = (int) moduleMensa.data.get("tier").integer(0);
		switch (tier) {
		case 0:
		// Sharing the label with case 0 makes every value other than 1 or 2 fall back to the
		// student option.
		default:
			radioGroup.check(R.id.radioStud);
			break;
		case 1:
			radioGroup.check(R.id.radioEmpl);
			break;
		case 2:
			radioGroup.check(R.id.radioGuest);
		}
		
		final ImageView mensaImage = mainView.findViewById(R.id.mensaImage);
		
		final LinearLayout mensaBox = mainView.findViewById(R.id.container_mensa_list);
		mensaViews.clear();
		for (Storage.Entity entity : moduleMensa.arrayMensaMenu) {
			String mensaName = entity.get("name").string(null);
			// Entries with no name or a blank name get no row, so mensaViews only ever holds
			// visible rows.
			if (mensaName == null || mensaName.trim().equals(""))
				continue;
			final View listItem = inflater.inflate(R.layout.listitem_mensa_menu, mensaBox, false);
			final TextView mensaNameView = listItem.findViewById(R.id.textMensaName);
			mensaNameView.setText(mensaName);
			// The row is keyed by the entity's storage id, not by its "id" field; "current_mensa"
			// stores this key, while "mensa" stores the "id" field.
			final long id = entity.entity_id;
			// With no stored selection the default -2 is compared instead. A matching row is
			// highlighted, and its "id" is copied into "mensa" without a save here.
			if (moduleMensa.data.get("current_mensa").integer(-2) == id) {
				moduleMensa.data.set("mensa",entity.get("id").string(""));
				mensaNameView.setBackgroundColor(0xFF8D1429);
				mensaNameView.setTextColor(Color.WHITE);
			}
			mensaNameView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Every row is reset to white on black first, then only the tapped row gets
					// the dark red background.
					for (TextView textView : mensaViews) {
						textView.setBackgroundColor(Color.WHITE);
						textView.setTextColor(Color.BLACK);
					}
					mensaNameView.setBackgroundColor(0xFF8D1429);
					// Looks the entity up again by the captured key to store its "id" field, or an
					// empty string when it has none.
					for (Storage.Entity entity : moduleMensa.arrayMensaMenu) {
						if (entity.entity_id == id) {
							moduleMensa.data.set("mensa", entity.get("id").string(""));
							System.out.println();
						}
					}
					// The key is saved together with "mensa". The date is reset to today before
					// dismiss() triggers onDismiss and the update.
					moduleMensa.data.set("current_mensa", id);
					moduleMensa.data.save();
					moduleMensa.selectedDate = Calendar.getInstance(Locale.US);
					dismiss();
				}
			});

			mensaViews.add(mensaNameView);
			mensaBox.addView(listItem);
		}

		return mainView;
	}
	
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// The module's fragment is absent after the system recreates the app, so the update is
		// skipped then.
		if (moduleMensa.fragment != null) { // none after the system recreated the app
			moduleMensa.fragment.update();
			moduleMensa.fragment.update();
		}
	}

}
