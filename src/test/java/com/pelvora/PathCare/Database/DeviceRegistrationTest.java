package com.pelvora.PathCare.Database;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvora.PathCare.Service.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/** Job 12 against the running lab server: after a user logs in, device REGISTER then UPDATE, and LOG/ERROR posts. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    /**
     * Returns false both when the record file is missing and when the text is not in it yet, so
     * await keeps polling in either case.
     */
    static boolean recorded(String file, String text) {
        try {
            return new String(Files.readAllBytes(Stubs.dir().toPath().resolve(file))).contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void tearDown() throws Exception {
        Loaded.reset();
    }

    @Test
    public void registersThenUpdatesTheDeviceAndPostsLogsForTheLoggedInUser() throws Exception {
        Loaded.reset();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String user = Stubs.newAccount("pw", "doc@doctors.example", "");
        Loaded.launch(); // the Database is made before anyone logs in
        Database db = Database.existingSharedDatabase();
        Loaded.logIn(user, "pw"); // updates: registers the device
        String device = Installation.id(app);
        // Only the preference flag is awaited; the registrations check that follows does not poll,
        // so it relies on the REGISTER line already existing once the flag is set.
        assertTrue(Stubs.await(() -> prefs.getBoolean("registeredWithServer", false)));
        assertTrue(recorded("registrations.txt", "REGISTER\t" + user + "\t" + device));

        db.updateServer();
        assertTrue(Stubs.await(() -> recorded("registrations.txt", "UPDATE\t" + user + "\t" + device)));
        // The "Mail Error" event is expected as an ERROR line and "View Report" as a LOG line; in
        // both the user and the device id come before the logged fields.
        Database.log("Mail Error", "Authentication Error", "bad password", "");
        Database.log("View Report", "4711", "RQ1", "");
        assertTrue(Stubs.await(() -> recorded("log.txt", "ERROR\t" + user + "\t" + device + "\tMail Error\tAuthentication Error")));
        assertTrue(Stubs.await(() -> recorded("log.txt", "LOG\t" + user + "\t" + device + "\tView Report\t4711\tRQ1")));
    }
}
