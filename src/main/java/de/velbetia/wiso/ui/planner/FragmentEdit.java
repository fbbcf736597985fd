/*
 * Edits one planner lecture entity in a form. onAttach takes the entity from the planner module,
 * or creates a fresh one. onCreateView fills the form from it and wires up the date, time and
 * colour pickers. Leaving the form either writes it back into the entity or asks first. The dirty
 * flag is the shared state: it starts true for an unsaved entity (entity_id -1), testChange sets
 * it when any field differs from the stored value, and allowBackPressed uses it to decide whether
 * to dismiss, add or prompt. setLectureFromUi must run before addLecture or save, because only it
 * copies the form into the entity.
 */
package de.velbetia.wiso.ui.planner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import de.velbetia.wiso.R;
import de.velbetia.wiso.Storage;
import de.velbetia.wiso.module.ModulePlanner;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.ui.FragmentColorPicker;
import de.velbetia.wiso.ui.FragmentDatePicker;
import de.velbetia.wiso.ui.FragmentTimePicker;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.Fragment;
import de.velbetia.wiso.utils.Utils;

/**
 * Also serves as the colour picker's delegate, so a chosen colour comes back through setColor.
 */
public class FragmentEdit extends Fragment implements FragmentColorPicker.Delegate {

	private static FragmentEdit instance;
	private View view;
	private Storage.Entity lecture;
	/**
	 * True while the form holds changes not yet written; read and cleared by allowBackPressed and
	 * the save action.
	 */
	private boolean dirty;
	/**
	 * Current swatch colour; it starts at the f1 resource colour and is replaced by the entity's
	 * stored colour, if any, in setUiFromLecture.
	 */
	private int color = app.color(R.color.f1);
	private View viewColor;
	/**
	 * Static, so each instance uses the module last passed to getInstance; onAttach reads it, so
	 * it must be set before attaching.
	 */
	private static ModulePlanner modulePlanner;
	/**
	 * Set by the Discard button; testChange then clears dirty once and resets this flag, so the
	 * next back check dismisses without prompting again.
	 */
	private boolean forceDismiss = false;
	
	/**
	 * Creates a new fragment on every call; only the module is shared through the static field,
	 * and onAttach reads its editLecture, so callers set that first.
	 */
	public static FragmentEdit getInstance(ModulePlanner mp) {
		modulePlanner = mp;
		return new FragmentEdit();
	}
	
	@Override
	public void onAttach(Context context) {
		((ActivityMain)this.getActivity()).setActionBarTitle(getResources().getString(R.string.module_title_planner_edit));

		// A null editLecture means adding a lecture, so an empty "lecture" entity is created here
		// instead.
		this.lecture = modulePlanner.editLecture;
		if(this.lecture == null) {
			
			this.lecture = modulePlanner.storage.createEntity("lecture");
		}

		// An entity_id of -1 marks an entity not yet stored; it counts as changed from the start,
		// so back will add it without comparing fields.
		if(this.lecture.entity_id == -1L) {
			dirty = true;
		} else {
			dirty = false;
		}

		super.onAttach(context);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_planner_edit, container, false);
		// Must run after the inflate, because it reaches every field through view.
		setUiFromLecture();
		
		setHasOptionsMenu(true);

		final EditText dateFrom = view.findViewById(R.id.editFromDate);
		final EditText dateTo = view.findViewById(R.id.editToDate);
		final View textTo = view.findViewById(R.id.textView01);
		final View iconTo = view.findViewById(R.id.imageView03);
		final EditText timeFrom = view.findViewById(R.id.editFromTime);
		final EditText timeTo = view.findViewById(R.id.editToTime);
		final EditText dateEx = view.findViewById(R.id.planner_edit_exam_date);
		final Spinner timeSpan = view.findViewById(R.id.planner_edit_timespan);
		final ViewGroup cDays = view.findViewById(R.id.container_days);
		viewColor = view.findViewById(R.id.planner_edit_colorpicker);
		
		
		dateFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(dateFrom);
			}
		});
		
		dateTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(dateTo);
			}
		});
		
		timeFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePickerDialog(timeFrom);
			}
		});
		
		timeTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTimePickerDialog(timeTo);
			}
		});
		
		dateEx.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePickerDialog(dateEx);
			}
		});

		viewColor.setBackgroundColor(color);
		viewColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showColorPickerDialog();
			}
		});
		
		// Position 0 is the weekly mode and 1 the single mode, matching the "w"/"s" prefix written
		// by setLectureFromUi. The single mode hides the weekday boxes and the end date with its
		// label and icon, as setUiFromLecture does for a stored single entry.
		timeSpan.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				if(i == 1) {
					cDays.setVisibility(View.GONE);
					dateTo.setVisibility(View.INVISIBLE);
					textTo.setVisibility(View.INVISIBLE);
					iconTo.setVisibility(View.INVISIBLE);
				} else {
					cDays.setVisibility(View.VISIBLE);
					dateTo.setVisibility(View.VISIBLE);
					textTo.setVisibility(View.VISIBLE);
					iconTo.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		return (view);
	}
	
	/**
	 * Copies the entity's columns into the form, using an empty string for any missing text column
	 * and "w" for a missing repeat, so a new entity opens in weekly mode.
	 */
	private void setUiFromLecture() {
		((TextView)view.findViewById(R.id.planner_edit_title)).setText(lecture.get("name").string(""));
		((TextView)view.findViewById(R.id.planner_edit_doz)).setText(lecture.get("doz_text").string(""));
		((TextView)view.findViewById(R.id.planner_edit_institution)).setText(lecture.get("orgunits").string(""));
		((TextView)view.findViewById(R.id.planner_edit_place)).setText(lecture.get("room").string(""));
		((TextView)view.findViewById(R.id.planner_edit_note)).setText(lecture.get("note").string(""));

		((EditText)view.findViewById(R.id.editFromDate)).setText(lecture.get("startdate").string(""));
		((EditText)view.findViewById(R.id.editToDate)).setText(lecture.get("enddate").string(""));
		((EditText)view.findViewById(R.id.editFromTime)).setText(lecture.get("starttime").string(""));
		((EditText)view.findViewById(R.id.editToTime)).setText(lecture.get("endtime").string(""));
		((EditText)view.findViewById(R.id.planner_edit_exam_date)).setText(lecture.get("exam_date").string(""));

		// The current colour is the fallback, so an entity without a stored colour keeps the
		// default swatch.
		color = (int)lecture.get("color").integer(color);
		view.findViewById(R.id.planner_edit_colorpicker).setBackgroundColor(color);

		Spinner timeSpan = view.findViewById(R.id.planner_edit_timespan);
		String repeat = lecture.get("repeat").string("w");

		// Any repeat string starting with "w", such as "w1 1, 3", selects weekly mode and sets
		// each day box from Utils.termHasDay; every other value is shown as single mode.
		if(repeat.startsWith("w")) {
			timeSpan.setSelection(0);
			(view.findViewById(R.id.container_days)).setVisibility(View.VISIBLE);
			(view.findViewById(R.id.editToDate)).setVisibility(View.VISIBLE);
			(view.findViewById(R.id.textView01)).setVisibility(View.VISIBLE);
			(view.findViewById(R.id.imageView03)).setVisibility(View.VISIBLE);

			((CheckBox)view.findViewById(R.id.checkBox1)).setChecked(Utils.termHasDay(repeat, 1));
			((CheckBox)view.findViewById(R.id.checkBox2)).setChecked(Utils.termHasDay(repeat, 2));
			((CheckBox)view.findViewById(R.id.checkBox3)).setChecked(Utils.termHasDay(repeat, 3));
			((CheckBox)view.findViewById(R.id.checkBox4)).setChecked(Utils.termHasDay(repeat, 4));
			((CheckBox)view.findViewById(R.id.checkBox5)).setChecked(Utils.termHasDay(repeat, 5));
			((CheckBox)view.findViewById(R.id.checkBox6)).setChecked(Utils.termHasDay(repeat, 6));
			((CheckBox)view.findViewById(R.id.checkBox7)).setChecked(Utils.termHasDay(repeat, 7));
		} else {
			timeSpan.setSelection(1);
			(view.findViewById(R.id.container_days)).setVisibility(View.GONE);
			(view.findViewById(R.id.editToDate)).setVisibility(View.INVISIBLE);
			(view.findViewById(R.id.textView01)).setVisibility(View.INVISIBLE);
			(view.findViewById(R.id.imageView03)).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Reads the column as a string ("" when missing), compares it with value and sets dirty on a
	 * mismatch. It never clears dirty, so one differing field is enough; callers ignore the
	 * returned result.
	 */
	private boolean equal(String column, Storage.Entity entity, String value) {
		String entityValue = entity.get(column).string("");
		boolean equal = false;
		if(entityValue != null) {
			equal = entityValue.equals(value);
		}
		if(!equal) {
			dirty = true;
		}
		return(equal);
	}
	
	/**
	 * Sets dirty if any form value differs from the entity: each text field, the colour, the
	 * repeat mode and, in weekly mode only, each weekday box. It only ever raises dirty, except
	 * when a Discard is pending.
	 */
	private void testChange() {
		TextView t;
		String column;

		t = view.findViewById(R.id.planner_edit_title);
		String title = t.getText().toString();
		column = "name";
   		equal(column, lecture, title);
		
		t = view.findViewById(R.id.planner_edit_doz);
		String doz_text = t.getText().toString();
		column = "doz_text";
   		equal(column, lecture, doz_text);

   		t = view.findViewById(R.id.planner_edit_institution);
		String orgunits = t.getText().toString();
		column = "orgunits";
   		equal(column, lecture, orgunits);

   		t = view.findViewById(R.id.planner_edit_place);
   		String room = t.getText().toString();
		column = "room";
   		equal(column, lecture, room);

   		t = view.findViewById(R.id.planner_edit_note);
 		String note = t.getText().toString();
		column = "note";
   		equal(column, lecture, note);

   		t = view.findViewById(R.id.editFromDate);
 		String startdate = t.getText().toString();
		column = "startdate";
   		equal(column, lecture, startdate);

   		t = view.findViewById(R.id.editToDate);
 		String enddate = t.getText().toString();
		column = "enddate";
   		equal(column, lecture, enddate);

   		t = view.findViewById(R.id.editFromTime);
 		String starttime = t.getText().toString();
		column = "starttime";
   		equal(column, lecture, starttime);

   		t = view.findViewById(R.id.editToTime);
 		String endtime = t.getText().toString();
		column = "endtime";
   		equal(column, lecture, endtime);

   		t = view.findViewById(R.id.planner_edit_exam_date);
 		String exam_date = t.getText().toString();
		column = "exam_date";
   		equal(column, lecture, exam_date);

   		// an unset colour is shown as the default one
   		if(color != lecture.get("color").integer(app.color(R.color.f1)))
   			dirty = true;

		// repeat mode and weekdays
		String repeat = lecture.get("repeat").string("w");
		boolean weekly = ((Spinner)view.findViewById(R.id.planner_edit_timespan)).getSelectedItemPosition() == 0;
		if(weekly != repeat.startsWith("w"))
			dirty = true;
		int[] days = { R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4, R.id.checkBox5, R.id.checkBox6, R.id.checkBox7 };
		// The loop condition stops at once in single mode, so hidden day boxes never mark the form
		// as changed. For example, with stored "w1 1, 3" and box 2 newly ticked, d = 2 compares
		// true against termHasDay(repeat, 2).
		for(int d = 1; weekly && d <= 7; d++) {
			if(((CheckBox)view.findViewById(days[d - 1])).isChecked() != Utils.termHasDay(repeat, d))
				dirty = true;
		}

		// A pending Discard overrides any difference found above, and does so only once.
		if (forceDismiss) {
			dirty = false;
			forceDismiss = false;
		}
	}

	/**
	 * Overwrites every column of the entity with the form's current values without saving, so
	 * callers follow it with lecture.save() or addLecture.
	 */
	private void setLectureFromUi() {
		TextView t;
		String column;

		t = view.findViewById(R.id.planner_edit_title);
		String title = t.getText().toString();
		column = "name";
   		lecture.set(column, title);

   		t = view.findViewById(R.id.planner_edit_doz);
		String doz_text = t.getText().toString();
		column = "doz_text";
   		lecture.set(column, doz_text);

   		t = view.findViewById(R.id.planner_edit_institution);
		String orgunits = t.getText().toString();
		column = "orgunits";
   		lecture.set(column, orgunits);

   		t = view.findViewById(R.id.planner_edit_place);
   		String room = t.getText().toString();
		column = "room";
   		lecture.set(column, room);

   		t = view.findViewById(R.id.planner_edit_note);
 		String note = t.getText().toString();
		column = "note";
   		lecture.set(column, note);

   		t = view.findViewById(R.id.editFromDate);
 		String startdate = t.getText().toString();
		column = "startdate";
   		lecture.set(column, startdate);

   		t = view.findViewById(R.id.editToDate);
 		String enddate = t.getText().toString();
		column = "enddate";
   		lecture.set(column, enddate);

   		t = view.findViewById(R.id.editFromTime);
 		String starttime = t.getText().toString();
		column = "starttime";
   		lecture.set(column, starttime);

   		t = view.findViewById(R.id.editToTime);
 		String endtime = t.getText().toString();
		column = "endtime";
   		lecture.set(column, endtime);

   		t = view.findViewById(R.id.planner_edit_exam_date);
 		String exam_date = t.getText().toString();
		column = "exam_date";
   		lecture.set(column, exam_date);

   		// Stored as the decimal string of the int, which setUiFromLecture reads back through
   		// integer().
   		lecture.set("color", String.valueOf(color));
   		
   		// The repeat value is a three-character prefix, "w1 " or "s1 ", followed by the ticked day
   		// numbers joined by ", ". A length above 3 therefore means a day is already written.
   		// Weekly with boxes 1 and 3 ticked gives "w1 1, 3". The boxes are read in both modes, so a
   		// tick hidden by single mode is still written, e.g. "s1 2".
   		StringBuilder repeat = new StringBuilder();
   		if(((Spinner)view.findViewById(R.id.planner_edit_timespan)).getSelectedItemPosition() == 0) {
			repeat.append("w1 ");
		} else {
			repeat.append("s1 ");
		}
   		if(((CheckBox)view.findViewById(R.id.checkBox1)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("1");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox2)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("2");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox3)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("3");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox4)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("4");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox5)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("5");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox6)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("6");
		}
		if(((CheckBox)view.findViewById(R.id.checkBox7)).isChecked()) {
			if(repeat.length() > 3) {
				repeat.append(", ");
			}
			repeat.append("7");
		}
		lecture.set("repeat", repeat.toString());
	}
	
	/**
	 * Opens a time picker given the field through Init; showDatePickerDialog works the same way
	 * for the date fields.
	 */
	public void showTimePickerDialog(EditText target) {
		FragmentTimePicker timePicker = new FragmentTimePicker();
		timePicker.Init(target);
		timePicker.show(getActivity().getSupportFragmentManager(), "timePicker");
	}
	
	public void showDatePickerDialog(EditText target) {
		FragmentDatePicker datePicker = new FragmentDatePicker();
		datePicker.Init(target);
		datePicker.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Registers this fragment as the delegate, so the picked colour arrives in setColor.
	 */
	public void showColorPickerDialog() {
		FragmentColorPicker colorPicker = new FragmentColorPicker();
		colorPicker.setDelegate(this);
		colorPicker.show(getActivity().getSupportFragmentManager(), "colorPicker");
	}
	
	/**
	 * Decides whether back may leave the form. An unchanged form returns true. A changed new
	 * entity is copied from the form and added without asking, then true is returned. A changed
	 * stored entity gets a Save/Discard dialog and false, leaving dismissal to the buttons.
	 */
	@Override
	public boolean allowBackPressed() {
		// Skips the comparison when dirty is already set, as it is for a new entity.
		if(!dirty)
			testChange();
		boolean dismiss = false;
		if(!dirty) {
			dismiss = true;
		} else {
			// Cleared before asking. After Save the entity matches the form, so a later check
			// finds no change; after Discard, forceDismiss suppresses the difference that remains.
			dirty = false;
			if(lecture.entity_id == -1L) {
				setLectureFromUi();
				modulePlanner.addLecture(lecture, new AsyncHandler() {
				});
				dismiss = true;
			} else {
				AlertDialog.Builder ask = new AlertDialog.Builder(getContext());
				ask.setTitle(app.string(R.string.save))
					.setMessage(app.string(R.string.ask_save))
					.setPositiveButton(app.string(R.string.save), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setLectureFromUi();
							lecture.save();
							modulePlanner.updatePreview(app.shouldAnimate());
							dismissFragment();
						}
					})
					.setNegativeButton(app.string(R.string.discard), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							forceDismiss = true;
							dismissFragment();
						}
					})
					.show();
			}
		}
		
		// Runs on every back attempt, whether or not the fragment is dismissed.
		modulePlanner.updatePreview(app.shouldAnimate());
		
		return (dismiss);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.menu_fragment_planner_edit, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A new entity goes through addLecture, whose handler refreshes the preview and dismisses
		// when it runs. A stored one is saved at once and back is triggered.
		if (item.getItemId() == R.id.action_save) {
			app.hideKeyboard();
			// Cleared first so the closing path finds nothing unsaved; the next line makes the
			// entity match the form anyway.
			dirty = false;
			setLectureFromUi();
			if(lecture.entity_id == -1L) {
				modulePlanner.addLecture(lecture, new AsyncHandler() {
					@Override
					protected void doAbort(Object sender) {
					}

					@Override
					protected void doRun(Object param) {
						modulePlanner.updatePreview(false);
						dismissFragment();
					}
				});
			} else {
				lecture.save();
				modulePlanner.updatePreview(false);
				getActivity().onBackPressed();
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Called by the colour picker. Only the field and the swatch change here; the entity gets the
	 * colour when setLectureFromUi runs.
	 */
	@Override
	public void setColor(int color) {
		this.color = color;
		this.viewColor.setBackgroundColor(color);
	}
}
