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
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Service.Reports;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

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
            if (item.getTitle().equals(title)) return item;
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
        if (item.isVisible()) a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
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
}
