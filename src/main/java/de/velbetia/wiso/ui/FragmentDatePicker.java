/*
 * Date dialog that opens on today's date and writes the chosen date into the EditText passed to
 * Init, formatted as dd.MM.yyyy; Init must be called before a date is set.
 */
package de.velbetia.wiso.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.EditText;

import de.velbetia.wiso.utils.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class FragmentDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private EditText target;

    public void Init(EditText editText) {
        target = editText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, the same convention DatePickerDialog expects.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The month arrives zero-based, so month 0 and day 7 print as "07.01." followed by the
        // four-digit year; Locale.US fixes the digits regardless of the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
        Calendar newDate = Calendar.getInstance();
        // Only the date fields are replaced; the time of day stays current but is not printed.
        newDate.set(year, month, day);
        target.setText(sdf.format(newDate.getTime()));
    }
}
