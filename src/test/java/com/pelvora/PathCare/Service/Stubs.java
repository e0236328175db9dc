package com.pelvora.PathCare.Service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import com.pelvora.PathCare.Database.Loaded;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.net.ssl.HttpsURLConnection;

/**
 * Test fixture for the jobs that talk to the servers started by stubs/start: fresh accounts and
 * mails (through the lab server and stubs/deliver), the update run as the system would run it,
 * and IMAP checks from outside the app.
 */
public class Stubs {
    /** The folder of the running stand-ins (accounts, records). */
    public static File dir() throws Exception {
        return new File(new String(Files.readAllBytes(Paths.get("/run/pathcare-stubs/owner"))).trim());
    }

    /** A new account on the lab server, named uniquely for this run. */
    public static String newAccount(String password, String email, String cell) throws Exception {
        // The name is MP followed by the first eight characters of a random UUID, upper-cased, so
        // it differs on every run.
        String user = "MP" + UUID.randomUUID().toString().substring(0, 8).toUpperCase(); // registration numbers are in capitals
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://secure.lablink.example/pathprovider/iPad/iPadSetupForm.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Only the password is URL-encoded; the email and cell number are sent as given, so
            // they must already be form-safe.
            out.write(("MPNumber=" + user + "&password=" + URLEncoder.encode(password, "UTF-8") + "&Doctorname=Dr+Test&EmailAddress="
                    + email + "&CellNo=" + cell + "&Mnemonic=T").getBytes());
        }
        // Any status other than HTTP 200 fails the account setup.
        if (c.getResponseCode() != 200) throw new IllegalStateException("lab server: " + c.getResponseCode());
        return user;
    }

    /** Mails each report XML into user's inbox through stubs/deliver. */
    public static void deliver(String user, String... xml) throws Exception {
        for (String x : xml) {
            File f = File.createTempFile("report", ".xml");
            Files.write(f.toPath(), x.getBytes("UTF-8"));
            // inheritIO puts the script's output in the test log; a non-zero exit fails the
            // delivery.
            Process p = new ProcessBuilder("bash", "stubs/deliver", user, f.getPath()).inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("stubs/deliver failed");
            f.delete();
        }
    }

    /** The user's INBOX over IMAP with STARTTLS, as the app opens it; throws when the login fails. */
    public static Folder inbox(String user, String password) throws Exception {
        Properties props = new Properties();
        // STARTTLS is required and the server's certificate name is checked, so a connection
        // without both fails.
        props.setProperty("mail.imap.starttls.required", "true");
        props.setProperty("mail.imap.ssl.checkserveridentity", "true");
        Store store = Session.getInstance(props).getStore("imap");
        store.connect("mail.meridian-labs.example", user, password);
        Folder inbox = store.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    /** Hands the UpdateService starts the app recorded to the running service, as the system would, and runs the update to its end. */
    public static void runUpdate(Application app) throws Exception {
        UpdateService s = null;
        // Requires at least one recorded service start. Every recorded start is drained in order,
        // and s ends as the service of the last one.
        for (Intent n; (n = shadowOf(app).getNextStartedService()) != null; ) s = Loaded.startService(n);
        // Waits at most 60 s for the update thread, then idles the main looper so the results it
        // posted run.
        if (s.updateThread != null) s.updateThread.join(60000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done (async-http answers arrive there) or 20 seconds pass. */
    public static boolean await(BooleanSupplier done) throws Exception {
        // 200 rounds of 100 ms give the 20 s limit. The condition is checked once more at the end,
        // so a result that arrives during the last idle still counts.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
