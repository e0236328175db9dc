/*
 * Runs the login and mail update flow end to end through MainActivity and the Stubs helpers, which
 * create mail accounts, deliver report messages and run updates. Each test resets the shared
 * Loaded state before and after, so one test's statics never reach the next. The tests cover a
 * first login that downloads and lists reports, an alarm-driven follow-up update, server-side
 * deletion after a patient is removed, logout, a failed read retried later, an update overlapping
 * the initial load, a wrong password and an unreachable server.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.R;
import com.pelvora.PathCare.Service.Reports;
import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Stubs;
import com.pelvora.PathCare.Service.UpdateServiceThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import javax.mail.Flags;
import javax.mail.UIDFolder;

/** Job 2 against the running stand-ins: log in, download, list, notify, delete on the server, log out. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The Robolectric application, used for files, preferences and system services.
     */
    Application app;

    @Before
    public void setUp() throws Exception {
        Loaded.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Loaded.reset();
    }

    MainActivity start() throws Exception {
        return Loaded.launch().get();
    }

    /**
     * The patient list sits in the fragment tagged leftFragment.
     */
    PatientListFragment list(MainActivity a) {
        return (PatientListFragment) a.getFragmentManager().findFragmentByTag("leftFragment");
    }

    /**
     * Success and failure notifications are both read under id 1, so each check sees the latest.
     */
    Notification lastNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1);
    }

    @Test
    public void logInDownloadsListsNotifiesDeletesOnServerAndLogsOut() throws Exception {
        // The two messages delivered next get UIDs 1 and 2 in delivery order, which the deletion
        // check relies on.
        String user = Stubs.newAccount("pw-1", "doc@doctors.example", "");
        Stubs.deliver(user,
                Reports.xml("7001", "11", "Ann", "Adams", "", "RQ1", "AB12:B0001", "2025-01-02", Reports.test("NA", "Sodium", "140", "135-145")),
                Reports.xml("7002", "12", "Ben", "Brown", "", "RQ2", "AB12:H0002", "2025-02-03", Reports.test("HB", "Haemoglobin", "14", "13-17")));
        MainActivity a = start();
        LoginPopup p = Loaded.logIn(user, "pw-1");
        // Performs the update the login requested; the popup finishes only once it succeeds.
        Stubs.runUpdate(app);

        assertTrue(p.isFinishing());
        // A download lands under the patient id, requisition number, then message number and
        // specimen with the colon made an underscore; the xmlNew suffix marks it unread.
        assertTrue(new File(app.getDir("patients", 0), "7002_12/RQ2/2.AB12_H0002.xmlNew").exists());
        ListAdapter shown = list(a).getListAdapter();
        assertEquals(2, shown.getCount());
        assertEquals(View.GONE, a.findViewById(R.id.cover).getVisibility());
        // One notification counts both new reports.
        assertEquals("New Reports", shadowOf(lastNotification()).getContentTitle());
        assertEquals("There are 2 new reports.", shadowOf(lastNotification()).getContentText());
        // The menu item switches between Logout and Login with the login state.
        assertEquals("Logout", PatientListFragment.logout.getTitle());

        // The update scheduled the next one; the alarm, when it fires, starts the update that downloads a new mail.
        Stubs.deliver(user, Reports.xml("7003", "13", "Cid", "Cole", "", "RQ3", "AB12:B0003", "2024-01-01", Reports.test("NA", "Sodium", "139", "135-145")));
        // Firing the scheduled alarm's pending intent starts the update again; runUpdate then
        // performs it.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        Stubs.runUpdate(app);
        // Only the new message is added, so the list grows from 2 to 3.
        assertEquals(3, list(a).getListAdapter().getCount());

        // Deleting Ann Adams flags her mail (UID 1) deleted on the server at the next update.
        list(a).menuPatient = "Adams".equals(((Patient) shown.getItem(0)).surname) ? (Patient) shown.getItem(0) : (Patient) shown.getItem(1);
        list(a).deletePatient();
        // The deletion reaches the server only during the next update.
        Stubs.runUpdate(app);
        UIDFolder inbox = (UIDFolder) Stubs.inbox(user, "pw-1");
        assertTrue(inbox.getMessageByUID(1).isSet(Flags.Flag.DELETED));
        assertFalse(inbox.getMessageByUID(2).isSet(Flags.Flag.DELETED));

        // Logout clears the password, shows the Login cover and asks for the login again.
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, PatientListFragment.logout);
        // Logout's work runs on the main looper, so it is drained before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cover).getVisibility());
        assertEquals("Login", PatientListFragment.logout.getTitle());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals("com.pelvora.PathCare.ASK_LOGIN_INFO", ask.getAction());
    }

    @Test
    public void aReportWhoseReadFailsIsDownloadedByTheNextUpdate() throws Exception {
        String user = Stubs.newAccount("pw-3", "doc@doctors.example", "");
        Stubs.deliver(user, Reports.xml("7004", "14", "Dee", "Dunn", "", "RQ4", "AB12:B0004", "2025-03-04", Reports.test("NA", "Sodium", "138", "135-145")));
        assertTrue(Stubs.inbox(user, "pw-3").getMessage(1).isMimeType("multipart/*")); // a mail client reads its parts
        File mail = new File(Stubs.dir(), "mail/" + user);
        readable(mail, false); // and then cannot read the mail for a while
        // Stored credentials let the update log in without the popup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user).putString("password", "pw-3").commit();
        MainActivity a = start();
        Stubs.runUpdate(app);
        // The unreadable message yields no report.
        assertEquals(0, list(a).getListAdapter().getCount());

        readable(mail, true);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        // The retried update downloads the message, so the failed read was not recorded as done.
        Stubs.runUpdate(app);
        assertEquals(1, list(a).getListAdapter().getCount());
    }

    /**
     * Sets readability, owner only, on every file in the maildir's new and cur folders.
     */
    static void readable(File maildir, boolean readable) {
        for (String sub : new String[] {"new", "cur"})
            for (File f : new File(maildir, sub).listFiles()) f.setReadable(readable, true);
    }

    @Test
    public void anUpdateWhileStoredReportsLoadEndsUpdating() throws Exception {
        Database db = Database.sharedDatabase(app); // starts loading the stored reports
        db.destroyListeners(); // as when MainActivity finishes before the load has ended
        while (!db.isLoading()) Thread.sleep(10);
        UpdateServiceThread update = new UpdateServiceThread(); // the update UpdateService runs, while the load goes on
        update.context = app;
        update.run();
        assertTrue(Stubs.await(() -> !db.isLoading())); // the load ends on its own thread, then on the main looper
        // The updating flag must be cleared even though the overlapped load ended later.
        assertFalse(db.isUpdating());
    }

    @Test
    public void wrongPasswordNotifiesClearsPasswordAndShowsError() throws Exception {
        String user = Stubs.newAccount("right", "doc@doctors.example", "");
        MainActivity a = start();
        // An empty password is refused with a toast.
        LoginPopup p = Loaded.logIn(user, "");
        assertEquals("Please enter a username and password!", ShadowToast.getTextOfLatestToast());
        p.password.setText("wrong");
        // Submits the wrong password by clicking the view with id 7; the update then fails
        // authentication.
        p.findViewById(7).performClick();
        Stubs.runUpdate(app);

        assertEquals("Authentication Failure", shadowOf(lastNotification()).getContentTitle());
        // The rejected password is cleared from preferences.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(app).getString("password", null));
        assertEquals("Error Logging in", ((TextView) a.findViewById(R.id.infoText)).getText().toString());
        assertEquals("Login", ((Button) a.findViewById(R.id.login)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void serverErrorOffersRetry() throws Exception {
        // Stored credentials let the update try the server without the popup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "demo").putString("password", "demo").commit();
        MainActivity a = start();
        System.setProperty("socksProxyHost", "127.0.0.1"); // this JVM's connections go to a closed local port
        System.setProperty("socksProxyPort", "1");
        // The proxy properties are cleared in finally so later tests connect normally.
        try {
            Stubs.runUpdate(app);
        } finally {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
        }
        assertEquals("Error connecting to server", ((TextView) a.findViewById(R.id.infoText)).getText().toString());
        // After the error the login button retries: it starts the UPDATE service and shows Logging
        // In.
        a.findViewById(R.id.login).performClick();
        assertEquals("com.pelvora.PathCare.UPDATE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Logging In", ((TextView) a.findViewById(R.id.infoText)).getText().toString());
    }
}
