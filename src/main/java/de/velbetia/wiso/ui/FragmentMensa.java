/*
 * Shows one day's dishes of the selected canteen, with a picture of that canteen, a date label and
 * buttons that step to the next or previous date the module finds. Its state lives in a static
 * ModuleMensa shared by all instances: getInstance or onAttach fills it, and the module's
 * selectedDate decides what the list shows. Each button click moves selectedDate through the
 * module's date search, then update refreshes the list, image and empty-list text, and the buttons
 * and label follow. Settings come from the module's stored data, which is saved when the user
 * navigates back.
 */
package de.velbetia.wiso.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.adapter.AdapterDish;
import de.velbetia.wiso.module.ModuleMensa;
import de.velbetia.wiso.utils.ContentModule;
import de.velbetia.wiso.utils.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentMensa extends Fragment
{
	/**
	 * Static so it outlives single fragment instances; onAttach refills it when the system
	 * recreates the fragment and the field is still empty.
	 */
	private static ModuleMensa moduleMensa;
	private ListView list = null;
	private AdapterDish adapter = null;
	private ImageButton btnNext = null;
	private ImageView MensaImage = null;
	private ImageButton btnLast = null;
	private TextView txtDate = null;
	private TextView txtError = null;

	/**
	 * Each call resets the shared module's selected date to the current moment in the German
	 * locale and returns a new fragment, so a fragment made here opens on the current day.
	 */
	public static FragmentMensa getInstance(ModuleMensa modul) {
		moduleMensa = modul;
		moduleMensa.selectedDate = Calendar.getInstance(Locale.GERMANY);
		return new FragmentMensa();
	}

	@Override
	public void onAttach(Context context) {
		// If several modules are ModuleMensa, the loop keeps the last one; only this branch links
		// the module back to this fragment and resets its date.
		if (moduleMensa == null) // recreated by the system without getInstance
			for (ContentModule m : app.getAllModules())
				if (m instanceof ModuleMensa) {
					moduleMensa = (ModuleMensa) m;
					moduleMensa.selectedDate = Calendar.getInstance(Locale.GERMANY);
					moduleMensa.fragment = this;
				}
		ActivityMain activity = (ActivityMain) getActivity();
		activity.setActionBarTitle(getResources().getString(R.string.module_title_mensa));
		super.onAttach(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_mensa, container, false);

		// The adapter starts with the dishes of the current menu for the selected date; update
		// later swaps in new data the same way.
		adapter = new AdapterDish(moduleMensa);
		adapter.setData(moduleMensa.getDish(moduleMensa.getCurrentMensaMenu(), moduleMensa.selectedDate));
		MensaImage = v.findViewById(R.id.mensaImage);
		// The stored canteen key picks the header picture; an empty or unknown key, including the
		// "" default used when the setting is missing, falls to the generic thumb_news image.
		String mensa = moduleMensa.data.get("mensa").string("");
		System.out.println(mensa);
		switch (mensa){
			case "ingo":
				MensaImage.setImageResource(R.drawable.ingolstadt);
				break;
			case "impl":
				MensaImage.setImageResource(R.drawable.werksgaertla);
			break;
			case "sued":
				MensaImage.setImageResource(R.drawable.suedmensa);
			break;
			case "regb":
				MensaImage.setImageResource(R.drawable.regensburger);
			break;
			case "mohm":
				MensaImage.setImageResource(R.drawable.mensateria);
			break;
			case "isch":
				MensaImage.setImageResource(R.drawable.schuett);
			break;
			case "eich":
				MensaImage.setImageResource(R.drawable.eichstaett);
			break;
			case "ansb":
				MensaImage.setImageResource(R.drawable.ansbach);
			break;
			default:
				MensaImage.setImageResource(R.drawable.thumb_news);
			break;
		}

		list = v.findViewById(R.id.mensa_list);
		TextView more = new TextView(moduleMensa.context());
		more.setText(getString(R.string.mensa_ingredients));
		more.setPadding(20, 20, 20, 20);
		// The footer is added before setAdapter, which older Android versions of ListView require
		// for footers to appear.
		list.addFooterView(more);
		list.setAdapter(adapter);
		btnNext = v.findViewById(R.id.mensa_next);
		btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				System.out.println("funktioniert eigentlich");
				// Step first, then refresh: update, the button states and the date label all read
				// the module state as the step leaves it.
				selectNextDate(moduleMensa.getCurrentMensaMenu());
				update();
				setButtonActiveState();
				setTextDate();
			}
		});
		btnLast = v.findViewById(R.id.mensa_last);
		btnLast.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectPreviousDate(moduleMensa.getCurrentMensaMenu());
				update();
				setButtonActiveState();
				setTextDate();
			}
		});
		txtDate = v.findViewById(R.id.mensa_date);
		txtError = v.findViewById(R.id.text_empty_list);

		// Sets the buttons and label once for the initial date, since no click has happened yet.
		setButtonActiveState();
		setTextDate();
		this.registerForContextMenu(list);
		setHasOptionsMenu(true);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// first_run reads as true when never set, so the settings dialog opens after a one-second
		// delay on the UI thread and the flag is then cleared in the module data.
		if (moduleMensa.data.get("first_run").bool(true))
		{
			(new Handler()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					moduleMensa.showSettingsDialog(FragmentMensa.this);
					moduleMensa.data.set("first_run", false);
				}
			}, 1000);
		}
	}

	/**
	 * Works on a clone so selectedDate stays unchanged until the module answers; the search starts
	 * one day after the current date, any returned date replaces selectedDate, and null keeps the
	 * old one.
	 */
	private void selectNextDate(Storage.Entity entity)
	{
		// Datum um einen Tag erhöhen und Menü-Liste durchsuchen
		Calendar newDate = (Calendar) moduleMensa.selectedDate.clone();
		newDate.add(Calendar.DATE, 1);
		Calendar date = moduleMensa.getNextDate(entity, newDate);
		if (date != null)
		{
			moduleMensa.selectedDate = date;
		}
	}

	/**
	 * Mirror of selectNextDate: the search starts the day before selectedDate, and a null result
	 * leaves the date where it is.
	 */
	private void selectPreviousDate(Storage.Entity entity)
	{
		// Datum um einen Tag verringern und Menü-Liste durchsuchen
		Calendar newDate = (Calendar) moduleMensa.selectedDate.clone();
		newDate.add(Calendar.DATE, -1);
		Calendar date = moduleMensa.getPreviousDate(entity, newDate);
		if (date != null)
		{
			moduleMensa.selectedDate = date;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_fragment_mensa, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// Handle item selection
		switch (item.getItemId()) {
			// The menu entry opens the same settings dialog that onResume shows on first run;
			// other items go to the base class.
			case R.id.action_menu :
				moduleMensa.showSettingsDialog(this);
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	public boolean allowBackPressed()
	{
		// Leaving the screen updates the module's preview and stores its data, and returning true
		// lets the back press proceed.
		moduleMensa.updatePreview(false);
		moduleMensa.data.save();
		return true;
	}

	/**
	 * Rebuilds everything that depends on the menu, the date or the canteen key: list data, date
	 * label, header picture and empty-list text.
	 */
	public void update()
	{
		adapter.setData(moduleMensa.getDish(moduleMensa.getCurrentMensaMenu(), moduleMensa.selectedDate));
		list.invalidate();
		adapter.notifyDataSetChanged();
		setTextDate();
		String mensa = moduleMensa.data.get("mensa").string("");
		System.out.println(mensa);
		switch (mensa){
			case "ingo":
				MensaImage.setImageResource(R.drawable.ingolstadt);
				break;
			case "impl":
				MensaImage.setImageResource(R.drawable.werksgaertla);
				break;
			case "sued":
				MensaImage.setImageResource(R.drawable.suedmensa);
				break;
			case "regb":
				MensaImage.setImageResource(R.drawable.regensburger);
				break;
			case "mohm":
				MensaImage.setImageResource(R.drawable.mensateria);
				break;
			case "isch":
				MensaImage.setImageResource(R.drawable.schuett);
				break;
			case "eich":
				MensaImage.setImageResource(R.drawable.eichstaett);
				break;
			case "ansb":
				MensaImage.setImageResource(R.drawable.ansbach);
				break;
			default:
				MensaImage.setImageResource(R.drawable.thumb_news);
				break;
		}

		// INVISIBLE hides the empty-list text while keeping its space in the layout.
		if (adapter.getCount() == 0)
		{
			txtError.setVisibility(View.VISIBLE);
		}
		else
		{
			txtError.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * The null checks cover calls made before onCreateView has found the buttons; the enabled
	 * states mirror the module's hasNext and hasPrevious flags.
	 */
	private void setButtonActiveState()
	{
		if (btnNext != null)
		{
			btnNext.setEnabled(moduleMensa.hasNext);
		}
		if (btnLast != null)
		{
			btnLast.setEnabled(moduleMensa.hasPrevious);
		}
	}

	private void setTextDate()
	{
		// Datum in Textfeld darstellen
		if (txtDate != null)
		{
			// Weekday name on the first line, then day, short month name and year, in the device
			// locale rather than the German locale of the calendar.
			SimpleDateFormat sdf = new SimpleDateFormat("EEEE\n d MMM yyyy", Locale.getDefault());
			txtDate.setText(sdf.format(moduleMensa.selectedDate.getTime()));
		}
	}
}
