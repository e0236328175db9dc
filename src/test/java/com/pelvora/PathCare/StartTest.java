/*
 * Checks the logged-in start from end to end. A new account gets one delivered report, and Start
 * runs with that account's username and password set as system properties. Its captured output
 * must then list the patient as a row. tearDown clears the properties and the statics, so later
 * tests start logged out.
 */
package com.pelvora.PathCare;

import static org.junit.Assert.*;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Reports;
import com.pelvora.PathCare.Service.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The README's logged-in start: reports mailed to an account, then the start with -Dusername and -Dpassword. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @After
    public void tearDown() throws Exception {
        System.clearProperty("username");
        System.clearProperty("password");
        Loaded.reset();
    }

    @Test
    public void loggedInStartListsTheDeliveredPatients() throws Exception {
        Loaded.reset();
        String user = Stubs.newAccount("pw-s", "doc@doctors.example", "");
        Stubs.deliver(user, Reports.xml("7101", "21", "Cara", "Cole", "", "RQ7", "AB12:B0007", "2025-03-04", Reports.test("K", "Potassium", "4.1", "3.5-5.1")));
        System.setProperty("username", user);
        System.setProperty("password", "pw-s");
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Captures what Start prints; the finally block restores System.out even if the run
        // throws.
        System.setOut(new PrintStream(shown, true));
        try {
            new Start().start();
        } finally {
            System.setOut(out);
        }
        // Echoes the captured output so the run still shows in the test log.
        System.out.print(shown);
        // "Mr" comes from the fixed title in Reports.xml, followed by the delivered first name,
        // surname and ID number.
        assertTrue(shown.toString().contains("Row: Mr Cara Cole ID Number: 7101"));
    }
}
