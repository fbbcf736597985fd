/*
 * Shows a time picker that opens at the current time, in the device's 12- or 24-hour mode, and
 * writes the chosen time as zero-padded HH:mm into the EditText given to Init. Init must be called
 * before the user picks a time.
 */
package de.velbetia.wiso.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.TimePicker;

import de.velbetia.wiso.utils.DialogFragment;

import java.util.Calendar;

public class FragmentTimePicker extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
	private EditText target;
	
	public void Init(EditText target) {
		this.target = target;
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Calendar c = Calendar.getInstance();
	    int hour = c.get(Calendar.HOUR_OF_DAY);
	    int minute = c.get(Calendar.MINUTE);
	    return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
	}

	/**
	 * Output is always 24-hour with two-digit fields: 9 and 5 give "09:05", and 14 and 30 give
	 * "14:30".
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	    String prefix_hour = "";
	    String prefix_minute = "";
		if (hourOfDay < 10) prefix_hour += "0";
	    if (minute < 10) prefix_minute += "0";
		target.setText(prefix_hour + String.valueOf(hourOfDay) + ":" + prefix_minute + String.valueOf(minute));
	}
	
}
