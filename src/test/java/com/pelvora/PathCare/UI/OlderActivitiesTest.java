/*
 * Exercises the single-pane activities PatientList, RequisitionList, SpecimenList, ReportView and
 * DeleteByDateRangePopup. Before each test two patients with one unread report each are stored and
 * loaded; only the patient under ID has an email. Activities start either from intents a previous
 * screen recorded, through Loaded.start, or directly with the extras open sets. Checks cover
 * sorting, marking read, range and patient deletion with linked patients, menu intents, and the
 * report page and file.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.Service.Reports;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OlderActivitiesTest {
    static final String ID = "8001015009087_4711";
    /**
     * The requisition directory of the patient under ID; its parent is the patient directory that
     * deletions remove.
     */
    File req;

    @Before
    public void store() throws Exception {
        // Message numbers 1 and 2 are those the deletions later queue.
        Reports.store(RuntimeEnvironment.getApplication(), Reports.xml("8001015009087", "4711", "Sam", "Lee", "sam@patients.example",
                "RQ1", "AB12:B0001", "2026-01-10", Reports.test("NA", "Sodium", "141", "135-145")), 1);
        Reports.store(RuntimeEnvironment.getApplication(), Reports.xml("7001015009088", "4712", "Ann", "Abel", "",
                "RQ2", "AB12:H0002", "2026-01-12", Reports.test("HB", "Haemoglobin", "13.5", "12-16")), 2);
        Loaded.database();
        req = new File(RuntimeEnvironment.getApplication().getDir("patients", 0), ID + "/RQ1");
    }

    /**
     * Builds the activity with patientId, reqNo and reportXml extras; a null reqNo or reportXml
     * leaves that extra null.
     */
    static <T extends Activity> T open(Class<T> c, String reqNo, String reportXml) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("patientId", ID).putExtra("reqNo", reqNo);
        return Robolectric.buildActivity(c, i.putExtra("reportXml", reportXml)).setup().get();
    }

    /**
     * Sets the latest date picker, confirms it and runs the resulting main-looper work; months are
     * zero-based as in DatePicker.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void patientListSortsMarksReadAndDeletesByDateRange() throws Exception {
        PatientList a = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_PATIENTS"));
        // Without stored credentials the list first requests the login screen.
        assertEquals("com.pelvora.PathCare.ASK_LOGIN_INFO", Loaded.next().getAction());
        assertEquals(2, a.getListAdapter().getCount()); // New tab
        Loaded.press(a, "Name");
        // The name sort puts the second stored patient first.
        assertEquals("Abel", ((Patient) a.getListAdapter().getItem(0)).surname);
        Loaded.press(a, "Mark all as read");
        // Marking all read empties the New tab and renames the file from xmlNew to xml.
        assertEquals(0, a.getListAdapter().getCount());
        assertTrue(new File(req, "1.AB12_B0001.xml").exists());
        Loaded.press(a, "Patient Notes");
        assertEquals("com.pelvora.PathCare.VIEW_NOTES", Loaded.next().getAction());

        Loaded.press(a, "Delete by Date Range");
        // A start date in the future is refused with an Invalid Date dialog.
        pickDate(2999, 0, 1);
        assertEquals("Invalid Date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        Loaded.press(a, "Delete by Date Range");
        // The range covers the first patient's report but not the second's.
        pickDate(2026, 0, 1);
        pickDate(2026, 0, 10); // the end day counts in full: its report came at 08:15
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The patient directory goes once its only report is deleted.
        assertFalse(req.getParentFile().exists());
        // Message 1 is queued in msgsToDelete, each entry preceded by '|'.
        assertEquals("|1", PreferenceManager.getDefaultSharedPreferences(a).getString("msgsToDelete", ""));
        a.getActionBar().setSelectedNavigationItem(0); // All tab
        // The All tab now holds only the remaining patient.
        assertEquals(1, a.getListAdapter().getCount());
    }

    @Test
    public void patientListOpensRequisitionsThenTheReportAndStartsItsContextMenuIntents() throws Exception {
        PatientList a = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_PATIENTS"));
        // Consumes the login intent so the next call returns the requisition list.
        Loaded.next(); // the login screen
        Loaded.press(a, "Name");
        // After the name sort, position 1 is the patient under ID.
        shadowOf(a.getListView()).performItemClick(1);
        RequisitionList r = Loaded.start(Loaded.next());
        shadowOf(r.getListView()).performItemClick(0);
        ReportView v = Loaded.start(Loaded.next());
        assertTrue(v.html.contains("Sodium") && v.html.contains("Sam Lee"));
        // Loaded.context picks an item from the row's context menu; both items carry that patient.
        Loaded.context(a.getListView(), 1, "View Cumulative");
        assertEquals(ID, Loaded.next().getStringExtra("patientId"));
        Loaded.context(a.getListView(), 1, "Patient Notes");
        assertEquals("com.pelvora.PathCare.VIEW_NOTES", Loaded.next().getAction());
    }

    @Test
    public void patientListDeletesAPatientWithTheOneLinkedToIt() throws Exception {
        PatientList a = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_PATIENTS"));
        Loaded.press(a, "Name");
        // Links the first row's patient to the one tapped next, so deleting the first removes both
        // directories.
        Loaded.context(a.getListView(), 0, "Link");
        shadowOf(a.getListView()).performItemClick(1);
        Loaded.context(a.getListView(), 0, "Delete");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(req.getParentFile().exists() || new File(req.getParentFile().getParentFile(), "7001015009088_4712").exists());
    }

    @Test
    public void requisitionAndSpecimenListsOpenWithTheirExtrasAndMenusAct() throws Exception {
        // With reqNo null the patient's requisition list is shown.
        RequisitionList r = open(RequisitionList.class, null, null);
        assertEquals("RQ1", ((Requisition) r.getListAdapter().getItem(0)).number);
        Loaded.press(r, "Email PathCare");
        Intent send = Loaded.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "Helpdesk <helpdesk@lab.example>" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Loaded.press(r, "Cumulative");
        assertEquals(ID, Loaded.next().getStringExtra("patientId"));

        // With reqNo RQ1 the specimen list holds its one specimen.
        SpecimenList s = open(SpecimenList.class, "RQ1", null);
        assertEquals(1, s.getListAdapter().getCount());
        Loaded.press(s, "Patient Notes");
        Intent notes = Loaded.next();
        assertEquals("com.pelvora.PathCare.VIEW_NOTES", notes.getAction());
        assertEquals(ID, notes.getStringExtra("patientId"));
        Loaded.press(s, "Show Legend");
        assertEquals("com.pelvora.PathCare.VIEW_LEGEND", Loaded.next().getAction());
    }

    @Test
    public void reportViewRendersTheReportAndItsMenusAct() throws Exception {
        Requisition rq = Loaded.database().patientWithId(ID).requisitionWithNumber("RQ1");
        // getReportXml is reached by reflection to get the XML the screen is normally given.
        Method m = Requisition.class.getDeclaredMethod("getReportXml", android.content.Context.class);
        m.setAccessible(true);
        String xml = (String) m.invoke(rq, RuntimeEnvironment.getApplication()); // as Requisition.show gives it
        ReportView a = open(ReportView.class, "RQ1", xml);
        assertFalse(a.isFinishing());
        assertTrue(a.html.contains("Sodium") && a.html.contains("141") && a.html.contains("Sam Lee"));
        // Opening the report marks it read: the file without the New suffix exists.
        assertTrue(new File(req, "1.AB12_B0001.xml").exists());

        Loaded.press(a, "Email PathCare");
        Intent send = Loaded.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "Helpdesk <helpdesk@lab.example>" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Enquiry", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The attached file is the page's HTML, byte for byte in UTF-8.
        assertEquals(a.html, new String(Files.readAllBytes(attached.toPath()), "UTF-8"));
        Loaded.press(a, "Add Note");
        assertEquals(ID, Loaded.next().getStringExtra("patientId"));
        Loaded.press(a, "Mark as Unread");
        // Mark as Unread renames the file back to the xmlNew suffix.
        assertTrue(new File(req, "1.AB12_B0001.xmlNew").exists());

        DeleteByDateRangePopup d = Robolectric.buildActivity(DeleteByDateRangePopup.class).setup().get();
        assertTrue(d.findViewById(1) instanceof DatePicker);
    }
}
