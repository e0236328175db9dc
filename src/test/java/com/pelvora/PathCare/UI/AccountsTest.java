package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Stubs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.UUID;

import javax.mail.AuthenticationFailedException;

/** Job 11 against the running stand-ins: Forgot password, Change password, New user. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts from cleared statics and makes its own account, so no server state is
        // shared between tests.
        Loaded.reset();
    }

    static <T extends Activity> T open(Class<T> c, String action) {
        // Opens each screen by its intent action, built from the app's package prefix.
        return Robolectric.buildActivity(c, new Intent("com.pelvora.PathCare." + action)).setup().get();
    }

    /** Presses the button; when it posts to the server, waits until its label is back. Returns the dialog's title. */
    static String press(Button b) throws Exception {
        String label = b.getText().toString();
        b.performClick();
        // A press that fails a local check leaves the label unchanged, so the wait ends at once; a
        // press that posts changes the label until the answer arrives.
        assertTrue(Stubs.await(() -> b.getText().toString().equals(label)));
        // Reads the newest dialog, so a press that shows no dialog returns the previous dialog's
        // text.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    @Test
    public void forgotPasswordAnswersForEmptyUnknownAndKnownUser() throws Exception {
        String user = Stubs.newAccount("pw", "doc@doctors.example", "0821234567");
        LoginPopup p = open(LoginPopup.class, "ASK_LOGIN_INFO");
        // An empty username is refused before anything is posted; an unknown username is refused
        // by the server, and a known one gets the password sent.
        assertEquals("Username Required: Please enter your username first.", press(p.forgotBtn));
        p.username.setText("nobody-" + UUID.randomUUID());
        assertEquals("Invalid Username: The username you entered wasn't found in the database!", press(p.forgotBtn));
        p.username.setText(user);
        assertEquals("Password Sent: Your password has been sent to your email address and your phone via SMS.", press(p.forgotBtn));
        assertTrue(new String(Files.readAllBytes(Stubs.dir().toPath().resolve("outbox.txt"))).contains("password of " + user + " "));
    }

    @Test
    public void changePasswordChecksThenChangesTheMailPassword() throws Exception {
        String user = Stubs.newAccount("old-pw", "doc@doctors.example", "");
        // The change screen takes the stored username and password as the current login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", user).putString("password", "old-pw").commit();
        ChangePasswordPopup p = open(ChangePasswordPopup.class, "ASK_CHANGE_PASSWORD");
        // The checks run in a fixed order: new password, current password, matching new passwords,
        // then the server. Each step fills just enough to pass the check before it.
        assertEquals("Password Required: Please enter a new password.", press(p.changeBtn));
        p.password1.setText("new-pw");
        assertEquals("Password Required: Please enter your current password.", press(p.changeBtn));
        p.oldPassword.setText("wrong");
        assertEquals("Password Different: You must enter the same password in both new password fields.", press(p.changeBtn));
        p.password2.setText("new-pw");
        assertEquals("Failed: Unable to change password. Check that you entered your current password correctly.", press(p.changeBtn));
        p.oldPassword.setText("old-pw");
        assertEquals("Password Changed: Your password has been changed successfully.", press(p.changeBtn));
        // An IMAP login with new-pw shows the mail account itself took the change.
        Stubs.inbox(user, "new-pw").close(false);
        p.oldPassword.setText("new-pw"); // a change of the same length: IMAP takes it too
        p.password1.setText("new-p2");
        p.password2.setText("new-p2");
        assertEquals("Password Changed: Your password has been changed successfully.", press(p.changeBtn));

        // After a successful change the app stores the newest password in preferences.
        assertEquals("new-p2", PreferenceManager.getDefaultSharedPreferences(p).getString("password", null));
        Stubs.inbox(user, "new-p2").close(false);
        try {
            // The original password must now be refused with AuthenticationFailedException.
            Stubs.inbox(user, "old-pw");
            fail("the old password still logs in");
        } catch (AuthenticationFailedException expected) {
        }
    }

    @Test
    public void newUserChecksEachFieldThenCreatesAnAccountThatLogsIn() throws Exception {
        ActivityController<NewUserPopup> c = Robolectric.buildActivity(NewUserPopup.class, new Intent("com.pelvora.PathCare.ASK_NEW_USER")).setup();
        NewUserPopup p = c.get();
        String user = "N" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        // fields, values and titles line up by index: each press must complain about the next
        // empty field in this order, and that field is then filled.
        EditText[] fields = { p.password1, p.name, p.regno, p.code, p.email };
        String[] values = { "pw-9", "Dr New", user, "NEW", "new@doctors.example" };
        String[] titles = { "Password Required", "Name Required", "Registration Required", "Mnemonic Required", "Email Required" };
        for (int i = 0; i < fields.length; i++) {
            assertTrue(press(p.registerBtn).startsWith(titles[i] + ":"));
            fields[i].setText(values[i]);
        }
        // password2 is still empty, so the two passwords differ.
        assertTrue(press(p.registerBtn).startsWith("Password Different:"));
        p.password2.setText("pw-9");
        assertTrue(press(p.registerBtn).startsWith("Account Created:"));
        Stubs.inbox(user, "pw-9").close(false);

        // pressed again and the screen closed (or turned) before the answer: the closed screen shows no dialog
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        p.registerBtn.performClick();
        c.pause().stop().destroy();
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        // The 2 s sleep and idle give the server's answer time to arrive; the latest dialog must
        // still be the one from before the press.
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }
}
