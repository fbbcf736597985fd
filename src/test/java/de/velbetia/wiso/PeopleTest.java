/*
 * Checks the people search screen on UnivIS person data: result rows, the details dialog with
 * copying to the clipboard, mail and call intents from the context menu and their refusals,
 * searches without hits, and how the parser reads empty elements. Most tests call people() and
 * then search(), which waits for the hit count line; longPress and chooser then drive a row's
 * context menu and read the intent the chooser wraps. Found subclasses AdapterSearch and posts its
 * own results through the progress handler, to check their order and that an earlier search's late
 * results do not join a later list.
 */
package de.velbetia.wiso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import de.velbetia.wiso.adapter.AdapterSearch;
import de.velbetia.wiso.ui.ActivityMain;
import de.velbetia.wiso.utils.AsyncHandler;
import de.velbetia.wiso.utils.UnivisProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The people search ("Personensuche") on the stand-in's UnivIS persons. */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    @Test
    public void searchListsPersonsByLastNameWithPhoneAndEmail() {
        ActivityMain main = people();
        search(main, "Klein");

        // Screen order is the query, the hit count, then for each person the title and name, the
        // chair, and a phone and mail line; Kleinert matches the prefix Klein and has no mail.
        assertEquals(List.of("Klein", "2 Treffer",
            "M.Sc.\nKlein, Paul", "LS Finanzen", "Tel.:     5302-12\nE-Mail: paul.klein@econ.university.example",
            "Dr.\nKleinert, Eva", "LS Finanzen", "Tel.:     +49 911/5302-505"), AppDriver.texts(main.findViewById(R.id.container_main)));
    }

    @Test
    public void detailsCopyAFieldToTheClipboard() {
        ActivityMain main = people();
        search(main, "Müller");
        // Tapping her chair's text opens her details dialog.
        AppDriver.tap(main.findViewById(R.id.list_result), "LS Marketing");
        Dialog details = ShadowDialog.getLatestDialog();
        View shown = details.getWindow().getDecorView();
        // both of her locations
        assertEquals(List.of("Prof. Dr.\nMüller, Anna", "LS Marketing", "LS Marketing", "anna.mueller@econ.university.example",
            "http://econ.university.example/mueller", "LG 4.150", "0911 5302-101", "0911 5302-199", "Lange Gasse 20\n90403 Nürnberg",
            "mueller@sci.university.example", "0170 1234567", "Schlossplatz 4\n91054 Erlangen", "http://sci.university.example/mueller", "OK"),
            AppDriver.texts(shown));

        // Tapping a field copies its text to the clipboard and confirms with a toast.
        AppDriver.tap(shown, "0911 5302-101");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0911 5302-101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("In die Zwischenablage kopiert", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressSendsMailAndCalls() {
        ActivityMain main = people();
        search(main, "Klein");

        longPress(main, "M.Sc.\nKlein, Paul", "E-Mail senden");
        // The mail intent comes wrapped in a chooser titled after the menu item.
        Intent mail = chooser(main, "E-Mail senden");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mailto URI carries an empty body parameter.
        assertEquals("mailto:paul.klein@econ.university.example?body=", mail.getData().toString());

        // +49 911/5302-505: spaces, slashes and dashes go, +49 becomes 0049
        longPress(main, "Dr.\nKleinert, Eva", "Anrufen");
        Intent call = chooser(main, "Anrufen");
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:00499115302505", call.getData().toString());
    }

    @Test
    public void shortNumberOrNoEmailSaysSo() {
        ActivityMain main = people();
        search(main, "Klein");

        // Paul's 5302-12 is refused as a phone number and Eva has no mail; each case shows an
        // alert and starts nothing.
        longPress(main, "M.Sc.\nKlein, Paul", "Anrufen");
        assertEquals("Ungültige Telefonnummer", message());
        longPress(main, "Dr.\nKleinert, Eva", "E-Mail senden");
        assertEquals("Keine E-Mail-Adresse vorhanden", message());
        assertNull(shadowOf(main).getNextStartedActivity());

        // her details leave out the mail row, not the address
        AppDriver.tap(main.findViewById(R.id.list_result), "Dr.\nKleinert, Eva");
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, details.findViewById(R.id.rmail).getVisibility());
        assertEquals(List.of("Dr.\nKleinert, Eva", "LS Finanzen", "LS Finanzen", "LG 2.101", "+49 911/5302-505",
            "Lange Gasse 20\n90403 Nürnberg", "OK"), AppDriver.texts(details.getWindow().getDecorView()));
    }

    @Test
    public void nameOfNoOneSaysThereAreNoResults() {
        ActivityMain main = people();
        search(main, "Müller");
        ((EditText) main.findViewById(R.id.edit_search)).setText("Niemand");
        // A second search, for a name that has no hits.
        main.findViewById(R.id.image_search).performClick();

        assertTrue(AppDriver.waitUntil(() -> "Keine Treffer".equals(ShadowToast.getTextOfLatestToast())));
        // no rows, and no count left over from the search before
        assertEquals(List.of("Niemand"), AppDriver.texts(main.findViewById(R.id.container_main)));
    }

    @Test
    public void everyResultIsListedInTheOrderFoundAndOnlyForTheLastSearch() {
        Found found = new Found();
        // ten listed one by one, then the rest in steps of ten and the three left at the end
        found.first = 10;
        found.more = 13;
        // The expected list is a1 to a23, the 23 ids in the order they were posted.
        found.searchAsync("a", null, null);
        assertTrue(AppDriver.waitUntil(() -> found.done));
        // The pause and the idle let the last posted results reach the list before it is read.
        AppDriver.pause(200);
        AppDriver.idle();
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 23; i++) all.add("a" + i);
        assertEquals(all, found.listed());

        // the results a search posted before the next one began are not listed with the next one's
        found.first = 3;
        found.more = 0;
        found.done = false;
        found.searchAsync("b", null, null);
        while (!found.done) AppDriver.pause(20);
        AppDriver.pause(200);
        found.done = false;
        found.searchAsync("c", null, null);
        assertTrue(AppDriver.waitUntil(() -> found.done));
        AppDriver.pause(200);
        AppDriver.idle();
        assertEquals(List.of("c1", "c2", "c3"), found.listed());
    }

    @Test
    public void emptyElementsOfUnivisAreReadAsEmpty() throws Exception {
        // parse is private, so it is reached by reflection with its four parameter types; both
        // handlers are passed as null.
        Method parse = UnivisProvider.class.getDeclaredMethod("parse", InputStream.class, AsyncHandler.class, AsyncHandler.class, boolean.class);
        parse.setAccessible(true);
        // atitle written as an empty start and end tag must read as the empty string, while
        // lastname keeps its text.
        String xml = "<UnivIS version=\"1.6\"><Person key=\"p\"><atitle></atitle><firstname/><lastname>Klein</lastname></Person></UnivIS>";
        UnivisProvider.Univis univis = (UnivisProvider.Univis) parse.invoke(null, new ByteArrayInputStream(xml.getBytes("UTF-8")), null, null, true);
        assertEquals("", univis.vectorPerson.get(0).get("atitle").string(null));
        assertEquals("Klein", univis.vectorPerson.get(0).get("lastname").string(null));
    }

    /** A search giving first results at once, the more ones once the first are listed. */
    private static class Found extends AdapterSearch {
        /**
         * Written by the test thread and read by the search thread, hence volatile.
         */
        volatile int first, more;
        volatile boolean done;

        @Override
        protected void search(String s, AsyncHandler progress) {
            // Ids are the query plus 1 to first+more; with first 10, id 11 waits until the adapter
            // holds 10 rows.
            for (int i = 1; i <= first + more; i++) {
                while (i > first && getCount() < first) AppDriver.pause(10);
                progress.progress(new Storage.Node.Attribute("id", s + i));
            }
            // done is set after the last result is posted, not once it is listed.
            done = true;
        }

        List<String> listed() {
            List<String> ids = new ArrayList<>();
            // Each listed node's string, with an empty default, is its id.
            for (Storage.Node n : listResult) ids.add(n.string(""));
            return ids;
        }
    }

    private static ActivityMain people() {
        ActivityMain main = AppDriver.dashboard(1);
        AppDriver.tap(main.findViewById(R.id.container_main), "Personensuche");
        return main;
    }

    /** Types the name and taps the loupe; waits until the persons found are all listed. */
    private static void search(ActivityMain main, String name) {
        ((EditText) main.findViewById(R.id.edit_search)).setText(name);
        main.findViewById(R.id.image_search).performClick();
        // The expected hit counts follow the data: two for Klein, one for any other name.
        int found = name.equals("Klein") ? 2 : 1;
        // Waits for the count line, then pauses and idles so rows posted after it are listed too.
        assertTrue(AppDriver.waitUntil(() -> AppDriver.find(main.findViewById(R.id.container_main), found + " Treffer") != null));
        AppDriver.pause(200);
        AppDriver.idle();
    }

    /** Long-presses the row showing the text and chooses the item of its context menu. */
    private static void longPress(ActivityMain main, String text, String item) {
        ListView list = main.findViewById(R.id.list_result);
        View row = AppDriver.find(list, text);
        // Climbs from the text view to the row that is the list's direct child, since list
        // positions are known only for children.
        while (row.getParent() != list)
            row = (View) row.getParent();
        int pos = list.getPositionForView(row);
        // The long-click listener must return false, leaving the event to open the context menu
        // next.
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos)));
        // showContextMenuForChild opens the row's menu as a dialog, whose item is then tapped by
        // its text.
        assertTrue(list.showContextMenuForChild(row));
        AppDriver.idle();
        AppDriver.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item);
    }

    /** The intent offered by the chooser the app started, with the chooser's title. */
    private static Intent chooser(ActivityMain main, String title) {
        Intent started = shadowOf(main).getNextStartedActivity();
        // ACTION_CHOOSER carries the real intent in EXTRA_INTENT and its title in EXTRA_TITLE.
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals(title, started.getStringExtra(Intent.EXTRA_TITLE));
        return started.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static String message() {
        // The latest alert dialog's message, as a string.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
