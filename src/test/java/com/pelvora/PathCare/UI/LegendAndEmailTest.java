package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import com.pelvora.PathCare.Database.Databases;
import com.pelvora.PathCare.Database.LegendItem;
import com.pelvora.PathCare.Service.Reports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LegendAndEmailTest {
    Application app = RuntimeEnvironment.getApplication();

    /** Starts the activity that the manifest maps an implicit intent to, as the system does. */
    Activity open(Intent intent) throws Exception {
        intent.setComponent(intent.resolveActivity(app.getPackageManager()));
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    @Test
    public void legendsShowSpecimenTypesAndResultColours() throws Exception {
        Databases.loaded(app);
        ListAdapter types = ((LegendList) open(new Intent("com.pelvora.PathCare.VIEW_LEGEND"))).getListAdapter();
        assertEquals(10, types.getCount());
        assertEquals("Bone Marrow", ((LegendItem) types.getItem(0)).title);
        ListAdapter colours = ((LegendListGraph) open(new Intent("com.pelvora.PathCare.VIEW_GRAPH_LEGEND"))).getListAdapter();
        assertEquals(3, colours.getCount());
        assertEquals("Critical", ((LegendItem) colours.getItem(2)).title);
    }

    @Test
    public void emailPathCareFromReportMenuSendsReportToHelpdesk() throws Exception {
        Reports.store(app, Reports.xml("8001015009087", "4711", "Sam", "Lee", "sam@patients.example", "RQ1001",
                "AB12:B0001", "2026-11-30", Reports.test("NA", "Sodium", "141", "135-145")), 1);
        Databases.loaded(app);
        File report = new File(app.getDir("patients", 0), "8001015009087_4711/RQ1001/1.AB12_B0001.xmlNew");
        Intent intent = new Intent(app, ReportView.class).putExtra("patientId", "8001015009087_4711")
                .putExtra("reqNo", "RQ1001").putExtra("reportXml", "<files><file path='" + report + "'/></files>");
        ReportView view = Robolectric.buildActivity(ReportView.class, intent).setup().get();
        RoboMenu menu = new RoboMenu(view);
        view.onCreateOptionsMenu(menu);
        view.onOptionsItemSelected(menu.findMenuItem("Email PathCare"));

        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] { "Helpdesk <helpdesk@lab.example>" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Enquiry", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File attached = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(attached.toPath()), "UTF-8").contains("Sodium"));
    }
}
