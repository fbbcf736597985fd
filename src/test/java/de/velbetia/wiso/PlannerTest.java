/*
 * Robolectric UI tests that drive the timetable screens of ActivityMain through AppDriver. They
 * cover adding an own lecture and one found by a UnivIS search, filtering the overview, editing
 * and deleting through the context menu, and the next date that Utils computes for a term. Each of
 * the four UI tests starts from overview(), which opens faculty 1's dashboard and taps its
 * Stundenplan tile, and calls AppDriver.idle() after actions before reading views. The private
 * helpers find rows, tiles, dialogs and menus by their shown text and climb the view tree to the
 * container that holds the wanted child.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.utils.Utils;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    /**
     * Ids of the seven weekday check boxes of the edit form. The tests index them by the ISO day
     * number minus one, so Monday (1) gives position 0.
     */
    private static final int[] DAYS = {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3, R.id.checkBox4,
        R.id.checkBox5, R.id.checkBox6, R.id.checkBox7};

    @Test
    public void ownLectureIsSavedAndShownInOverviewAndOnTile() throws ReflectiveOperationException {
        ActivityMain main = overview();
        shadowOf(main).clickMenuItem(R.id.action_add);
        // The add action opens a popup menu, not a dialog, so its entry is tapped inside the
        // popup's own window root, which popupMenu() finds.
        AppDriver.tap(popupMenu(), "Eigenen Eintrag hinzufügen");
        assertEquals("Bearbeiten", main.getSupportActionBar().getTitle());
        ((EditText) main.findViewById(R.id.planner_edit_title)).setText("Kolloquium Marketing");
        ((CheckBox) main.findViewById(DAYS[LocalDate.now().getDayOfWeek().getValue() - 1])).setChecked(true);
        main.findViewById(R.id.editFromDate).performClick();
        LocalDate today = LocalDate.now();
        DatePickerDialog date = (DatePickerDialog) shownDialog();
        // The picker's month is zero-based while LocalDate's is one-based, hence the minus one.
        // The positive button confirms the date so that the edit field receives it.
        date.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both times go through the same dialog route, and the overview row checked later must
        // show them as 10:15 - 11:45.
        pickTime(main, R.id.editFromTime, 10, 15);
        pickTime(main, R.id.editToTime, 11, 45);
        main.findViewById(R.id.planner_edit_colorpicker).performClick();
        // The colour swatches live in the dialog window's decor view, so the swatch is looked up
        // there; colorf3 is expected to come out as R.color.f3 on the overview strip.
        shownDialog().getWindow().getDecorView().findViewById(R.id.colorf3).performClick();
        AppDriver.idle();
        // The picked date must appear in the dd.MM.yyyy pattern, the same pattern date() uses for
        // the dates that addOwn types.
        assertEquals(today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
            ((EditText) main.findViewById(R.id.editFromDate)).getText().toString());
        shadowOf(main).clickMenuItem(R.id.action_save);
        AppDriver.idle();

        // rows() returns the overview list's texts in order. With this as the only lecture, its
        // title comes first and its schedule line second.
        List<String> rows = rows(main);
        assertEquals("Stundenplan", main.getSupportActionBar().getTitle());
        assertEquals("Kolloquium Marketing", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith(", 10:15 - 11:45"));
        assertEquals(main.getColor(R.color.f3), stripColor(main, "Kolloquium Marketing"));

        // back on an unsaved new lecture saves it, with the default colour, and returns to the overview
        AppDriver.tap(main.findViewById(R.id.container_main), "Eigenen Eintrag hinzufügen");
        ((EditText) main.findViewById(R.id.planner_edit_title)).setText("Lesekreis");
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("Stundenplan", main.getSupportActionBar().getTitle());
        assertTrue(rows(main).contains("Lesekreis"));
        assertEquals(main.getColor(R.color.f1), stripColor(main, "Lesekreis"));

        // A second back leaves the timetable for the dashboard, whose planner tile is expected to
        // name this lecture because it falls on today.
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("WiSo", main.getSupportActionBar().getTitle());
        List<String> tile = tile(main);
        assertEquals("Kolloquium Marketing", tile.get(2));
        assertTrue(tile.get(1), tile.get(1).endsWith(", 10:15 - 11:45"));
    }

    @Test
    public void univisLectureIsFoundWithItsLecturersAndAdded() {
        ActivityMain main = overview();
        AppDriver.tap(main.findViewById(R.id.container_main), "Aus UnivIS hinzufügen");
        assertEquals("Suche", main.getSupportActionBar().getTitle());

        search(main, "Quantenphysik");
        // Quantenphysik matches no name or short name in Backend.LECTURES. The app is expected to
        // report this by toast and leave the result list empty.
        assertTrue(AppDriver.waitUntil(() -> "Keine Treffer".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, ((ListView) main.findViewById(R.id.list_result)).getAdapter().getCount());

        // while UnivIS fails, the search finds nothing
        System.setProperty("wiso.stubs.down", "true");
        // With the executor replaced by a direct call, any AsyncTask the search starts runs at
        // once on this thread, so its request meets the backend while the down property is still
        // set. The finally block restores both, so later steps and tests see the normal backend.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            search(main, "Volkswirtschaft");
            AppDriver.idle();
        } finally {
            System.clearProperty("wiso.stubs.down");
            ShadowPausedAsyncTask.reset();
        }
        // A failed request must leave the list empty, just as a search without matches does.
        assertEquals(0, ((ListView) main.findViewById(R.id.list_result)).getAdapter().getCount());

        // Of the backend's lectures, only Lecture.wiso.vwl1 has a name that contains
        // volkswirtschaft after norm(); its short name VWL1 does not. So exactly one hit is
        // expected, carrying that lecture's times 08:15 - 09:45.
        search(main, "Volkswirtschaft");
        // The result comes in after a background request, so the test polls for the row instead of
        // idling once.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.find(main.findViewById(R.id.list_result), "08:15 - 09:45") != null));
        assertEquals("1 Treffer", ((android.widget.TextView) main.findViewById(R.id.text_status)).getText().toString());
        AppDriver.tap(main.findViewById(R.id.list_result), "Einführung in die Volkswirtschaftslehre");
        List<String> details = AppDriver.texts(main.findViewById(R.id.container_main));
        assertEquals("Details", main.getSupportActionBar().getTitle());
        // The lecturers are expected in the order of the lecture's doz keys, Weber before Schmidt,
        // each with its atitle and joined by a line break. The credits come from the lecture's
        // ects_cred value of 5.
        assertTrue(details.toString(), details.contains("Prof. Dr. Lena Weber\nDr. Jonas Schmidt"));
        assertTrue(details.toString(), details.contains("Credits: 5"));
        // A lecture taken from UnivIS shows the default colour f1, like an own lecture saved
        // without a colour choice.
        assertEquals(main.getColor(R.color.f1), ((ColorDrawable) main.findViewById(R.id.lecture_color).getBackground()).getColor());

        // The add action must store the lecture, as the later rows prove. Two backs then leave the
        // details and the search, ending on the timetable overview.
        shadowOf(main).clickMenuItem(R.id.action_add);
        AppDriver.idle();
        main.onBackPressed();
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("Stundenplan", main.getSupportActionBar().getTitle());
        List<String> rows = rows(main);
        assertEquals("Einführung in die Volkswirtschaftslehre", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).endsWith(", 08:15 - 09:45"));
        main.onBackPressed();
        AppDriver.idle();
        assertEquals("Einführung in die Volkswirtschaftslehre", tile(main).get(2));
    }

    @Test
    public void filterShowsTodaysThisWeeksAndUndefinedLectures() {
        ActivityMain main = overview();
        LocalDate today = LocalDate.now();
        // Laufend gets neither a start nor an end date. Vorbei ran on today's weekday from four
        // weeks ago until a week ago, so it has no date from today on.
        addOwn(main, "Laufend", "", "");
        addOwn(main, "Vorbei", date(today.minusDays(28)), date(today.minusDays(7)));
        Spinner filter = main.findViewById(R.id.spinner_filter);

        // Spinner positions 1 and 2 are expected to keep the lecture without dates and drop the
        // ended one. Position 3 should show only the ended one, and position 0 both.
        filter.setSelection(1);
        AppDriver.idle();
        assertTrue(rows(main).contains("Laufend"));
        assertFalse(rows(main).contains("Vorbei"));

        filter.setSelection(2);
        AppDriver.idle();
        assertTrue(rows(main).contains("Laufend"));
        assertFalse(rows(main).contains("Vorbei"));

        filter.setSelection(3);
        AppDriver.idle();
        assertFalse(rows(main).contains("Laufend"));
        assertTrue(rows(main).contains("Vorbei"));

        filter.setSelection(0);
        AppDriver.idle();
        assertTrue(rows(main).contains("Laufend"));
        assertTrue(rows(main).contains("Vorbei"));
    }

    @Test
    public void lectureIsEditedAndDeletedThroughContextMenu() {
        ActivityMain main = overview();
        addOwn(main, "Alpha", "", "");

        contextMenu(main, "Alpha", "Bearbeiten");
        assertEquals("Alpha", ((EditText) main.findViewById(R.id.planner_edit_title)).getText().toString());
        ((EditText) main.findViewById(R.id.planner_edit_title)).setText("Beta");
        shadowOf(main).clickMenuItem(R.id.action_save);
        AppDriver.idle();
        assertTrue(rows(main).contains("Beta"));
        assertFalse(rows(main).contains("Alpha"));

        // a change left by back is asked about; discarding keeps the lecture as it was
        contextMenu(main, "Beta", "Bearbeiten");
        ((EditText) main.findViewById(R.id.planner_edit_title)).setText("Gamma");
        main.onBackPressed();
        AppDriver.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Änderungen speichern?", shadowOf(ask).getMessage().toString());
        // The negative button of the save question discards the edit, so the overview still holds
        // Beta and not Gamma.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(rows(main).contains("Beta"));
        assertFalse(rows(main).contains("Gamma"));

        // so is a weekday ticked
        contextMenu(main, "Beta", "Bearbeiten");
        ((CheckBox) main.findViewById(DAYS[LocalDate.now().getDayOfWeek().getValue() % 7])).setChecked(true);
        main.onBackPressed();
        AppDriver.idle();
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals("Änderungen speichern?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();

        // Deleting asks for confirmation. The positive button removes the only lecture, after
        // which the overview still offers its add row.
        contextMenu(main, "Beta", "Löschen");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Eintrag wirklich löschen?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertFalse(rows(main).contains("Beta"));
        assertTrue(rows(main).contains("Eigenen Eintrag hinzufügen"));
    }

    @Test
    public void nextDateKeepsTheEndDayTheDaysExcludedAndTheWeeksOfTheRhythm() {
        LocalDate today = LocalDate.now();
        // day holds today's ISO weekday, so a term such as w1 3 on a Wednesday repeats weekly on
        // today.
        String day = " " + today.getDayOfWeek().getValue();
        // An end date of today still yields today, so the end day counts as included.
        assertEquals(today, next("w1" + day, null, date(today), null));
        // Excluding today moves the expected next date one week on, to the same weekday.
        assertEquals(today.plusDays(7), next("w1" + day, null, "", date(today)));
        // every two weeks from a week ago: not this week
        assertEquals(today.plusDays(7), next("w2" + day, date(today.minusDays(7)), "", null));
    }

    private static LocalDate next(String repeat, String start, String end, String exclude) {
        // The returned instant is converted to a local date in the system time zone, so the
        // comparisons ignore the time of day.
        return Utils.termToNextDate(repeat, start, end, exclude, 0).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The economics dashboard, then its "Stundenplan" tile. */
    private static ActivityMain overview() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Stundenplan");
        assertEquals("Stundenplan", main.getSupportActionBar().getTitle());
        return main;
    }

    /** Adds a weekly lecture on today's weekday through the "add own" row, typing its dates. */
    private static void addOwn(ActivityMain main, String title, String from, String to) {
        AppDriver.tap(main.findViewById(R.id.container_main), "Eigenen Eintrag hinzufügen");
        ((EditText) main.findViewById(R.id.planner_edit_title)).setText(title);
        ((CheckBox) main.findViewById(DAYS[LocalDate.now().getDayOfWeek().getValue() - 1])).setChecked(true);
        ((EditText) main.findViewById(R.id.editFromDate)).setText(from);
        ((EditText) main.findViewById(R.id.editToDate)).setText(to);
        shadowOf(main).clickMenuItem(R.id.action_save);
        AppDriver.idle();
    }

    private static String date(LocalDate d) {
        return d.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }

    private static List<String> rows(ActivityMain main) {
        return AppDriver.texts(main.findViewById(R.id.planner_overview_list));
    }

    /** The texts of the dashboard's planner tile: title, next date, lecture. */
    private static List<String> tile(ActivityMain main) {
        // Climbs from the tile's title text to the nearest ancestor with a click listener, which
        // is taken as the whole tile, so texts() covers all its lines.
        View v = AppDriver.find(main.findViewById(R.id.container_main), "Stundenplan");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return AppDriver.texts(v);
    }

    private static int stripColor(ActivityMain main, String lecture) {
        // Climbs from the title text until a view contains a lecture_color descendant, meaning the
        // row that holds both. findViewById searches the view itself and its descendants.
        View row = AppDriver.find(main.findViewById(R.id.planner_overview_list), lecture);
        while (row.findViewById(R.id.lecture_color) == null) row = (View) row.getParent();
        return ((ColorDrawable) row.findViewById(R.id.lecture_color).getBackground()).getColor();
    }

    private static Dialog shownDialog() {
        // Idles first so that a dialog posted by the preceding click is showing before the latest
        // dialog is taken.
        AppDriver.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void pickTime(ActivityMain main, int field, int hour, int minute) {
        main.findViewById(field).performClick();
        TimePickerDialog time = (TimePickerDialog) shownDialog();
        time.updateTime(hour, minute);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void search(ActivityMain main, String text) {
        ((EditText) main.findViewById(R.id.edit_search)).setText(text);
        main.findViewById(R.id.image_search).performClick();
    }

    /** Long-presses the overview's row of the lecture and chooses the item of its context menu. */
    private static void contextMenu(ActivityMain main, String lecture, String item) {
        ListView list = main.findViewById(R.id.planner_overview_list);
        // showContextMenuForChild expects a direct child of the list, so the row is climbed up to
        // the view whose parent is the list.
        View row = AppDriver.find(list, lecture);
        while (row.getParent() != list) row = (View) row.getParent();
        list.showContextMenuForChild(row);
        AppDriver.idle();
        // The context menu is read as the latest AlertDialog. Every entry whose text equals item
        // is clicked, and nothing is clicked when no text matches.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            if (item.equals(String.valueOf(items.getItem(i)))) shadowOf(menu).clickOnItem(i);
        AppDriver.idle();
    }

    /** The popup menu shown over the activity (the overview's add menu). */
    private static View popupMenu() throws ReflectiveOperationException {
        AppDriver.idle();
        // WindowManagerGlobal is hidden API, so its singleton, root names and root views are
        // reached by reflection. The last root whose name starts with PopupWindow is returned, or
        // null if none is open.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object wm = global.getMethod("getInstance").invoke(null);
        View popup = null;
        for (String name : (String[]) global.getMethod("getViewRootNames").invoke(wm))
            if (name.startsWith("PopupWindow")) popup = (View) global.getMethod("getRootView", String.class).invoke(wm, name);
        return popup;
    }
}
