/*
 * Drives two settings screens under Robolectric, each started from an action Intent by a launch
 * helper that returns the running activity. On the settings list, item clicks flip preferences,
 * and the Auto Download toggle also schedules or cancels an update alarm. On the ICD-10 list, the
 * test joins the load and search threads, then drains the main looper before it reads the adapter
 * count. Results are read only through the default shared preferences, the shadow alarm manager
 * and the list adapter.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.pelvora.PathCare.Database.ICD10Item;
import com.pelvora.PathCare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsViewTest {
    @Test
    public void togglesAreStoredAndTheUpdateAlarmFollows() throws Exception {
        SettingsView a = com.pelvora.PathCare.Database.Loaded.start(new Intent("com.pelvora.PathCare.VIEW_SETTINGS"));
        assertEquals("Version: 1.0", ((TextView) a.findViewById(R.id.version)).getText().toString());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(a);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));

        // Each getBoolean default is the opposite of the expected value, so an assert fails if the
        // key was never written; after this first click "newReportAutoDownload" must be stored as
        // false.
        shadowOf(a.getListView()).performItemClick(0); // Auto Download: off, alarm cancelled
        assertFalse(p.getBoolean("newReportAutoDownload", true));
        shadowOf(a.getListView()).performItemClick(0); // on, update in five minutes
        assertTrue(p.getBoolean("newReportAutoDownload", false));
        // peekNextScheduledAlarm leaves the alarm in the shadow's queue, whereas
        // getNextScheduledAlarm below takes it out; the alarm's PendingIntent must carry the
        // UPDATE action.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("com.pelvora.PathCare.UPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The trigger must be more than four minutes ahead: a five-minute delay set at time T
        // gives T+300000 ms, which is above the T+240000 threshold, leaving a minute for the
        // test's own run time.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 4 * 60 * 1000);
        shadowOf(a.getListView()).performItemClick(0);
        // The third click turns auto download off again, which must leave no alarm scheduled.
        assertNull(alarms.getNextScheduledAlarm());

        // A single click each on items 1 and 2 must leave both of their keys stored as false.
        shadowOf(a.getListView()).performItemClick(1);
        shadowOf(a.getListView()).performItemClick(2);
        assertFalse(p.getBoolean("newReportAlertSound", true));
        assertFalse(p.getBoolean("cumulativeOldestFirst", true));
    }

    @Test
    public void icd10ListLoadsAndFilters() throws Exception {
        ICD10List a = com.pelvora.PathCare.Database.Loaded.start(new Intent("com.pelvora.PathCare.VIEW_ICD10"));
        // The load runs on bgThread; joining it and then idling the main looper lets any work it
        // queued there run before the rows are counted (30 unfiltered).
        a.bgThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, a.getListAdapter().getCount());

        a.onCreateOptionsMenu(new RoboMenu(a));
        // Passing false does not submit the query, so filtering must start from the text change
        // alone; it runs on searchThread, which is joined like the load and must leave exactly the
        // A41.9 item.
        a.searchTextView.setQuery("SEPSIS unspec", false);
        a.searchThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, a.getListAdapter().getCount());
        assertEquals("A41.9", ((ICD10Item) a.getListAdapter().getItem(0)).title);
    }
}
