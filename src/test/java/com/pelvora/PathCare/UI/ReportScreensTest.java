package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.Note;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Service.Reports;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ReportScreensTest {
    Application app = RuntimeEnvironment.getApplication();
    MainActivity a;

    @Before
    public void reset() throws Exception {
        for (String f : new String[] {"_sharedDb", "_patientListAdapter", "_newPatientListAdapter", "loadingDialog"}) {
            Field field = Database.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        MainActivity.requisitionListFragment = null;
        MainActivity.patientListFragment = null;
        MainActivity.reportFragment = null;
        MainActivity.adFragment = null;
        MainActivity.patient = MainActivity.requisition = MainActivity.xml = null;
        AdFragment.patient = null;
        AdFragment.requisition = null;
        Patient.selectedReq = null;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("password", "pw")
                .putBoolean("verifiedPassword", true).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches MainActivity as the launcher does and waits for the stored reports to load. */
    MainActivity start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName());
        a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        settle();
        while (shadowOf(app).getNextStartedActivity() != null);
        return a;
    }

    /** Waits for a load from disk to finish. */
    static void settle() throws Exception {
        Field t = Database.class.getDeclaredField("updateThread");
        t.setAccessible(true);
        for (int i = 0; i < 500 && t.get(Database.existingSharedDatabase()) != null; i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    static void store(int msg, String id, String first, String req, String spec, String date) throws Exception {
        Reports.store(RuntimeEnvironment.getApplication(), Reports.xml(id, "M" + id, first, "Lee", first + "@patients.example",
                req, spec, date, Reports.test("NA", "Sodium", "141", "135-145")), msg);
    }

    static MenuItem find(Menu m, String title) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            if (item.getTitle().equals(title) && item.isVisible()) return item;
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) return find(item.getSubMenu(), title);
        }
        return null;
    }

    /** Builds the options menu as the action bar does and picks the item with this title. */
    MenuItem press(String title) {
        MenuBuilder menu = new MenuBuilder(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        MenuItem item = find(menu, title);
        if (item != null) a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
        return item;
    }

    Object left() {
        return a.getFragmentManager().findFragmentByTag("leftFragment");
    }

    ListView list() {
        return ((android.app.ListFragment) left()).getListView();
    }

    void tap(int position) {
        list().performItemClick(null, position, 0);
        idle();
    }

    void back() throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    File file(String path) {
        return new File(app.getDir("patients", 0), path);
    }

    @Test
    public void reportInOnePaneMarksReadAndBackStepsToExit() throws Exception {
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        assertEquals(1, list().getCount());
        tap(0);
        tap(0);
        String html = ((ReportFragment) left()).html;
        for (String s : new String[] {"Mr Sam Lee", "RQ1", "AB12:B0001", "2026-10-30", "<td>Sodium</td><td>141</td><td>135-145</td>"})
            assertTrue(html, html.contains(s));
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xml").exists());
        back();
        assertTrue(left() instanceof RequisitionListFragment);
        back();
        assertTrue(left() instanceof PatientListFragment);
        assertEquals(0, list().getCount());
        // a report downloaded now still reaches the list
        store(8, "801", "Ann", "RQ2", "AB12:H0002", "2026-10-31");
        idle();
        assertEquals(1, list().getCount());
        MainActivity.extMsg.setView(new TextView(a)); // as makeText gives it on the app's platform (target 19)
        back();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.getWindowManager().addView(MainActivity.extMsg.getView(), new WindowManager.LayoutParams()); // the toast on screen
        back();
        assertTrue(a.isFinishing());
    }

    Intent sent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    @Config(qualifiers = "large-land")
    public void reportInTwoPanesWithMainMenu() throws Exception {
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        assertTrue(a.getFragmentManager().findFragmentByTag("rightFragment") instanceof AdFragment);
        assertNull(press("Mark as Unread"));
        shadowOf(AdFragment.web).performSuccessfulPageLoadClientCallbacks();
        tap(0);
        tap(0);
        assertTrue(left() instanceof RequisitionListFragment);
        AdFragment ad = MainActivity.adFragment;
        assertTrue(ad.html, ad.html.contains("<td>Sodium</td><td>141</td><td>135-145</td>"));
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xml").exists());
        // the WebView's part: the page has loaded, and shows about:blank as a real one does after data
        ReflectionHelpers.setField(shadowOf(AdFragment.web), "originalUrl", "about:blank");
        press("Email Report");
        Intent mail = sent();
        assertEquals("Report - Mr Sam Lee", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
        press("Mark as Unread");
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xmlNew").exists());
        back();
        assertTrue(left() instanceof PatientListFragment);
    }

    /** Picks the menu item and returns the activity it started. */
    Intent started(String title) {
        press(title);
        return shadowOf(app).getNextStartedActivity();
    }

    String to(String title) {
        String[] to = started(title).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayExtra(Intent.EXTRA_EMAIL);
        return to == null ? "" : to[0];
    }

    String told(String title) {
        press(title);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void reportRequisitionAndListMenus() throws Exception {
        store(7, "800", "Sam", "RQ1", "AB12:B0001", "2026-10-30");
        start();
        tap(0);
        assertEquals("800_M800", started("Patient Notes").getStringExtra("patientId"));
        assertEquals("800_M800", started("Cumulative").getStringExtra("patientId"));
        assertEquals("com.pelvora.PathCare.VIEW_LEGEND", started("Show Legend").getAction());
        assertEquals("Mr Sam Lee<Sam@patients.example>", to("Email Patient"));
        assertEquals("Helpdesk <helpdesk@lab.example>", to("After Request"));
        tap(0);
        Intent cumulative = started("Cumulative");
        assertEquals("com.pelvora.PathCare.VIEW_CUMULATIVE", cumulative.getAction());
        assertEquals("800_M800", cumulative.getStringExtra("patientId"));
        assertEquals("800_M800", started("Add Note").getStringExtra("patientId"));
        assertEquals("Sam@patients.example", to("Email Patient"));
        assertEquals("", to("Email Report"));
        Intent after = started("After Request").getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(after.getStringExtra(Intent.EXTRA_TEXT).contains("Requisition Number: RQ1"));
        assertNotNull(after.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("com.pelvora.PathCare.VIEW_GRAPH_LEGEND", started("Show Legend").getAction());
        press("Mark as Unread");
        assertTrue(file("800_M800/RQ1/7.AB12_B0001.xmlNew").exists());
        back();
        back();
        assertEquals(1, list().getCount()); // unread again: back on the New tab
        assertNull(started("Patient Notes").getStringExtra("patientId"));
        assertEquals("Feedback <feedback@mail.example>", to("Feedback & Suggestions"));
        assertEquals("Helpdesk <helpdesk@mail.example>", to("Email PathCare"));
        assertTrue(told("Rate").contains("rating option"));
        assertTrue(told("Tell a friend").contains("tell a friend option"));
    }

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
        for (int i = 2; i <= 4; i++) store(i, "802", "Bob", "RQ3", "AB12:B000" + i, "2026-09-01");
        store(5, "803", "Cat", "RQ2", "AB12:E0005", "2026-10-01");
        store(6, "804", "Dan", "RQ4", "AB12:F0006", "2026-08-01");
        Note n = new Note();
        n.patientId = "801_M801";
        n.noteId = "1";
        n.title = "Call";
        n.text = "call back on Monday";
        n.save(app);
        start();
        Database db = Database.existingSharedDatabase();
        db.linkPatients(db.patientWithId("803_M803"), db.patientWithId("804_M804"));
        a.getActionBar().getTabAt(0).select();
        idle();
        String[] sorts = {"Date", "AnnCatBob", "Name", "AnnBobCat", "Unread Status", "BobCatAnn", "Linked Status", "CatBobAnn"};
        for (int i = 0; i < sorts.length; i += 2) {
            press(sorts[i]);
            assertEquals(sorts[i], sorts[i + 1], shown());
        }
        a.getActionBar().getTabAt(1).select();
        idle();
        assertEquals(3, list().getCount());
        press("Mark all as read");
        assertEquals(0, list().getCount());
        assertTrue(file("802_M802/RQ3/3.AB12_B0003.xml").exists());
        while (shadowOf(app).getNextStartedService() != null);
        press("Refresh");
        assertEquals("com.pelvora.PathCare.UPDATE", shadowOf(app).getNextStartedService().getAction());
        search("lee BOB");
        assertEquals("Bob", shown());
        search("rq");
        assertEquals("RequisitionRequisitionRequisitionRequisition", shown());
        search("monday");
        assertEquals("Note", shown());
    }
}
