/*
 * Drives MainActivity's fragment screens: the patient list, requisition list and report in the
 * left pane, and on large landscape screens the report in the right pane's AdFragment. Every test
 * starts from Loaded.reset with a stored, verified password so no login is asked, stores reports,
 * launches MainActivity and waits for the load. Helpers press action bar items, read what the list
 * shows and read the started activity or dialog. The tests cover the one- and two-pane report
 * flows, menu intents, sorting, tabs, search, linking and deletion.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.Note;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Service.Reports;
import com.pelvora.PathCare.Service.Stubs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;
    /**
     * Kept so a test can destroy MainActivity and launch it again.
     */
    ActivityController<MainActivity> controller;

    @Before
    @After // leaves no screens of these tests in the statics for other test classes
    public void reset() throws Exception {
        Loaded.reset();
        // A stored, verified password keeps the login screen away; reset also runs between two
        // launches in one test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "pw")
                .putBoolean("verifiedPassword", true).commit();
    }

    /**
     * Runs pending main-looper work such as fragment transactions and dialog results.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity as the launcher does and waits for the stored reports to load. */
    void start() throws Exception {
        controller = Loaded.launch();
        // Draining the intents already started lets later getNextStartedActivity calls return only
        // new ones.
        a = controller.get();
        while (shadowOf(app).getNextStartedActivity() != null);
    }

    /**
     * The patient id is id, '_M', id, so 800 gives 800_M800; each patient has surname Lee, an
     * email built from the first name and a Sodium result of 141 in 135-145.
     */
    static void store(int msg, String id, String first, String req, String spec, String date) throws Exception {
        Reports.store(RuntimeEnvironment.getApplication(), Reports.xml(id, "M" + id, first, "Lee", first + "@patients.example",
                req, spec, date, Reports.test("NA", "Sodium", "141", "135-145")), msg);
    }

    /** Picks the shown item with this title in the menu as the action bar holds it, or returns null. */
    MenuItem press(String title) {
        // Loaded.press runs only for an item the menu shows, so a missing item returns null
        // instead of failing.
        MenuItem item = Loaded.find(Loaded.menu(a), title);
        if (item != null) Loaded.press(a, title);
        return item;
    }

    Object left() {
        return a.getFragmentManager().findFragmentByTag("leftFragment");
    }

    ListView list() {
        // Valid only while the left fragment is a ListFragment.
        return ((android.app.ListFragment) left()).getListView();
    }

    void tap(int position) {
        // Clicks through the ListView without a row view, then runs the fragment change it causes.
        list().performItemClick(null, position, 0);
        idle();
    }

    /**
     * Sends a full back key press, down then up, and lets the transitions settle.
     */
    void back() throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Loaded.settle();
        Loaded.menu(a); // the next frame draws the action bar
    }

    File file(String path) {
        return new File(app.getDir("patients", 0), path);
    }

    @Test
    public void reportInOnePaneMarksReadAndBackStepsToExit() throws Exception {
        // Message 7 gives the report file its 7 prefix.
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        assertEquals(1, list().getCount());
        // The first tap opens the patient's requisitions, the second the report.
        tap(0);
        tap(0);
        String html = ((ReportFragment) left()).html;
        for (String s : new String[] {"Mr Sam Lee", "RQ1", "AB12:B0001", "2026-10-30", "<td>Sodium</td><td>141</td><td>135-145</td>"})
            assertTrue(html, html.contains(s));
        // Opening the report marked it read: the .xml file replaces the .xmlNew one.
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xml").exists());
        back();
        assertTrue(left() instanceof RequisitionListFragment);
        back();
        assertTrue(left() instanceof PatientListFragment);
        // The list is on the New tab and its only report is now read.
        assertEquals(0, list().getCount());
        // a report downloaded now still reaches the list
        store(8, "801", "Ann", "RQ2", "AB12:H0002", "2026-10-31");
        idle();
        // A report stored while the list shows appears once the looper has run.
        assertEquals(1, list().getCount());
        MainActivity.extMsg.setView(new TextView(a)); // as makeText gives it on the app's platform (target 19)
        back();
        // At the patient list the first back only warns, through the toast in extMsg.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.getWindowManager().addView(MainActivity.extMsg.getView(), new WindowManager.LayoutParams()); // the toast on screen
        // With the warning on screen, the second back finishes the activity.
        back();
        assertTrue(a.isFinishing());
    }

    /**
     * Unwraps the ACTION_SEND intent from the next started chooser.
     */
    Intent sent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void reportInTwoPanesWithMainMenu() throws Exception {
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        // The large landscape layout puts an AdFragment in the right pane.
        assertTrue(a.getFragmentManager().findFragmentByTag("rightFragment") instanceof AdFragment);
        // the right pane loads the notification page from the running stand-in first
        assertTrue(Stubs.await(() -> AdFragment.url.equals(shadowOf(AdFragment.web).getLastLoadedUrl())));
        // Before a report is open the report items are absent.
        assertNull(press("Mark as Unread"));
        shadowOf(AdFragment.web).performSuccessfulPageLoadClientCallbacks();
        tap(0);
        tap(0);
        assertTrue(left() instanceof RequisitionListFragment);
        // The report shows in the right pane while the left keeps the requisition list.
        AdFragment ad = MainActivity.adFragment;
        assertTrue(ad.html, ad.html.contains("<td>Sodium</td><td>141</td><td>135-145</td>"));
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xml").exists());
        // the WebView's part: the page has loaded, and shows about:blank as a real one does after data
        ReflectionHelpers.setField(shadowOf(AdFragment.web), "originalUrl", "about:blank");
        shadowOf(AdFragment.web).getWebViewClient().onPageFinished(AdFragment.web, "about:blank");
        press("Email Report");
        Intent mail = sent();
        assertEquals("Report - Mr Sam Lee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        press("Email Patient");
        // Email Patient asks for confirmation before the mail starts.
        confirm();
        assertEquals("Sam@patients.example", sent().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The noteId joins patientId and requisition number with '_'.
        assertEquals("800_M800_RQ1", started("Add Note").getStringExtra("noteId"));
        press("Mark as Unread");
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xmlNew").exists());
        back();
        assertTrue(left() instanceof PatientListFragment);
        // the notification page again, and the report's items leave the menu
        assertTrue(Stubs.await(() -> AdFragment.url.equals(AdFragment.web.getUrl())));
        // Back on the patient list, report items such as Add Note are gone.
        assertNull(press("Add Note"));
    }

    /** Picks the menu item and returns the activity it started. */
    Intent started(String title) {
        press(title);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Returns the first recipient of the mail the item starts, or an empty string when it has
     * none.
     */
    String to(String title) {
        String[] to = started(title).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL);
        return to == null ? "" : to[0];
    }

    /**
     * Presses the item and returns the message of the dialog it shows.
     */
    String told(String title) {
        press(title);
        return dialogMessage();
    }

    @Test
    public void reportRequisitionAndListMenus() throws Exception {
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        // One tap shows the patient's requisition list, whose menu carries the patient's intents.
        tap(0);
        assertEquals("800_M800", started("Patient Notes").getStringExtra("patientId"));
        assertEquals("800_M800", started("Cumulative").getStringExtra("patientId"));
        assertEquals("com.pelvora.PathCare.VIEW_LEGEND", started("Show Legend").getAction());
        // From the requisition list the patient mail carries name and address; from the report
        // only the address.
        assertEquals("Mr Sam Lee<Sam@patients.example>", to("Email Patient"));
        assertEquals("Helpdesk <helpdesk@lab.example>", to("After Request"));
        tap(0);
        Intent cumulative = started("Cumulative");
        assertEquals("com.pelvora.PathCare.VIEW_CUMULATIVE", cumulative.getAction());
        assertEquals("800_M800", cumulative.getStringExtra("patientId"));
        assertEquals("800_M800", started("Add Note").getStringExtra("patientId"));
        assertEquals("Sam@patients.example", to("Email Patient"));
        // The report mail has no recipient.
        assertEquals("", to("Email Report"));
        Intent after = started("After Request").getParcelableExtra(Intent.EXTRA_INTENT);
        // The After Request mail names the requisition and attaches a file.
        assertTrue(after.getStringExtra(Intent.EXTRA_TEXT).contains("Requisition Number: RQ1"));
        assertNotNull(after.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.pelvora.PathCare.VIEW_GRAPH_LEGEND", started("Show Legend").getAction());
        press("Mark as Unread");
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xmlNew").exists());
        back();
        back();
        assertEquals(1, list().getCount()); // unread again: back on the New tab
        // From the patient list Patient Notes has no patient, so the notes span all patients.
        assertNull(started("Patient Notes").getStringExtra("patientId"));
        assertEquals("Feedback <feedback@mail.example>", to("Feedback & Suggestions"));
        assertEquals("Helpdesk <helpdesk@mail.example>", to("Email PathCare"));
        assertTrue(told("Rate").contains("rating option"));
        assertTrue(told("Tell a friend").contains("tell a friend option"));
    }

    /**
     * Joins first names of patient rows and itemType of other rows, e.g. AnnBob, so one string
     * shows the list's order.
     */
    String shown() {
        String s = "";
        for (int i = 0; i < list().getCount(); i++) {
            Object item = list().getItemAtPosition(i);
            s += item instanceof Patient ? ((Patient) item).firstName : ((ListItem) item).itemType();
        }
        return s;
    }

    void search(String query) {
        ((PatientListFragment) left()).searchTextView.setQuery(query, false);
        idle();
    }

    @Test
    public void patientListSortsTabsMarkAllReadRefreshAndSearch() throws Exception {
        store(1, "801", "Ann", "RQ1", "AB12:B0001", "2026-11-01");
        // Bob gets three reports under one requisition, messages 2 to 4.
        for (int i = 2; i <= 4; i++) store(i, "802", "Bob", "RQ3", "AB12:B000" + i, "2026-09-01");
        store(5, "803", "Cat", "RQ2", "AB12:E0005", "2026-10-01");
        store(6, "804", "Dan", "RQ4", "AB12:F0006", "2026-08-01");
        Note n = new Note();
        n.patientId = "801_M801";
        n.noteId = "1";
        n.title = "Call";
        n.text = "call back on Monday";
        // A note for Ann lets search find her by its text.
        n.save(app);
        start();
        Database db = Database.existingSharedDatabase();
        // Linking the last two patients hides the second, so three rows are listed.
        db.linkPatients(db.patientWithId("803_M803"), db.patientWithId("804_M804"));
        allTab();
        // Pairs of sort item and expected order: newest report first, by name, unread status with
        // Bob's three unread reports first, and linked patient first.
        String[] sorts = {"Date", "AnnCatBob", "Name", "AnnBobCat", "Unread Status", "BobCatAnn", "Linked Status", "CatBobAnn"};
        for (int i = 0; i < sorts.length; i += 2) {
            press(sorts[i]);
            assertEquals(sorts[i], sorts[i + 1], shown());
        }
        // Tab 1 is New; all three listed patients have unread reports.
        a.getActionBar().getTabAt(1).select();
        idle();
        assertEquals(3, list().getCount());
        press("Mark all as read");
        assertEquals(0, list().getCount());
        // Bob's middle report is now read, its file without the New suffix.
        assertTrue(file("802_M802/RQ3/3.AB12_B0003.xml").exists());
        while (shadowOf(app).getNextStartedService() != null);
        // Earlier services were drained, so the next one read is Refresh's update.
        press("Refresh");
        assertEquals("com.pelvora.PathCare.UPDATE", shadowOf(app).getNextStartedService().getAction());
        // Search matches words against names in any case; 'lee BOB' leaves only Bob.
        search("lee BOB");
        assertEquals("Bob", shown());
        // 'rq' matches all four requisition numbers, listed as requisition rows.
        search("rq");
        assertEquals("RequisitionRequisitionRequisitionRequisition", shown());
        // Note text is searched too.
        search("monday");
        assertEquals("Note", shown());
        search("RQ3");
        tap(0); // a requisition found by its number shows its report, as one tapped on its patient's list does
        assertTrue(((ReportFragment) left()).html.contains("RQ3"));
        back();
        assertTrue(left() instanceof RequisitionListFragment);
    }

    void context(int position, String title) {
        Loaded.context(list(), position, title);
    }

    /**
     * Tab 0 is the All tab.
     */
    void allTab() {
        a.getActionBar().getTabAt(0).select();
        idle();
    }

    @Test
    public void linkLoadLinkedUnlinkAndDeletePatient() throws Exception {
        store(1, "801", "Ann", "RQ1", "AB12:B0001", "2026-10-01");
        store(2, "802", "Bob", "RQ2", "AB12:H0002", "2026-11-01");
        Note n = new Note();
        n.patientId = "802_M802";
        n.noteId = "5";
        n.save(app);
        start();
        allTab();
        // Newest report first: Bob before Ann.
        assertEquals("BobAnn", shown());
        context(1, "Link");
        assertEquals("Linking Patients", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        MainActivity.extMsg.setView(new TextView(a)); // as makeText gives it on the app's platform (target 19)
        back(); // cancels linking
        // Cancelling restores the normal title and removes the subtitle.
        assertEquals("Patients", a.getTitle());
        assertNull(a.getActionBar().getSubtitle());
        context(1, "Link");
        // Tapping Bob links him to Ann, who is then listed alone.
        tap(0);
        assertEquals("Ann", shown());
        // Destroying and launching again checks that the link survives a restart.
        a.finish();
        controller.destroy();
        reset();
        start(); // again, as after a restart
        allTab();
        assertEquals("Ann", shown());
        Patient ann = (Patient) list().getItemAtPosition(0);
        // Ann's entry holds both patients' requisitions, her own email, Bob's note and Bob as
        // linked patient.
        assertEquals(2, ann.requisitionListAdapter(a).getCount());
        assertEquals("Ann@patients.example", ann.email);
        assertEquals("5", ((Note) ann.noteListAdapter(a).getItem(0)).noteId);
        assertEquals("Bob", ann.linkedPatients.get(0).firstName);
        context(0, "View Cumulative");
        Intent cumulative = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelvora.PathCare.VIEW_CUMULATIVE", cumulative.getAction());
        assertEquals("801_M801", cumulative.getStringExtra("patientId"));
        context(0, "Unlink");
        // Unlinking lists both again.
        assertEquals("AnnBob", shown());
        context(0, "Link");
        tap(1);
        context(0, "Delete"); // with the patient linked to it
        confirm();
        assertEquals("", shown());
        // Both directories go, and both message numbers are queued.
        assertFalse(file("801_M801").exists() || file("802_M802").exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("msgsToDelete", "").endsWith("|1|2"));
    }

    void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void pick(int year, int month, int day) {
        // Like pickDate elsewhere, but reads the dialog through ShadowAlertDialog.
        DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void deleteByDateRange() throws Exception {
        store(1, "801", "Ann", "RQ1", "AB12:B0001", "2025-10-01");
        store(2, "801", "Ann", "RQ1", "AB12:H0002", "2025-10-05");
        store(3, "802", "Bob", "RQ2", "AB12:S0003", "2025-11-01");
        start();
        allTab();
        press("Delete by Date Range");
        pick(2099, 0, 1);
        // A future date is refused.
        assertTrue(dialogMessage().contains("in the future"));
        press("Delete by Date Range");
        pick(2025, 5, 1);
        pick(2025, 6, 1);
        // A range without reports is refused with a message.
        assertTrue(dialogMessage().contains("no reports"));
        press("Delete by Date Range");
        pick(2025, 10, 1); // the later day, picked first, counts in full: its report came at 08:15
        pick(2025, 9, 2);
        // Ann's later report and Bob's fall in the range; Ann's earlier one does not.
        assertEquals("Are you sure you want to delete 2 reports?", dialogMessage());
        confirm();
        assertEquals("Ann", shown());
        // Ann keeps her first report and stays listed; Bob's whole directory goes.
        assertTrue(file("801_M801/RQ1/1.AB12_B0001.xmlNew").exists());
        assertFalse(file("801_M801/RQ1/2.AB12_H0002.xmlNew").exists());
        assertFalse(file("802_M802").exists());
        // Messages 2 and 3 are queued in either order.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString("msgsToDelete", "").matches(".*\\|[23]\\|[23]"));
    }
}
