/*
 * Launches MainActivity as the launcher would and, when the username property is set, logs in
 * first. It then idles the main looper for 15 s and hands each service start the app asks for to
 * Loaded.startService. Afterwards it prints the title, the text of the content view and any alert
 * dialogs still showing, and renders the decor view into target/start.png. StartTest matches the
 * printed "Row: " lines, so the prefixes are part of what the tests rely on.
 */
package com.pelvora.PathCare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.UI.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: launches MainActivity as the launcher does, does the
 * system's part for the services the app starts, prints the screen's title, what it shows and the dialogs over it, and
 * writes a screenshot to target/start.png. Run it with: stubs/start && mvn -q test -Dtest=Start, adding
 * -Dusername=... -Dpassword=... to log in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        if (System.getProperty("username") != null) { // -Dusername=... -Dpassword=...: the user logs in
            // The login button makes the app start its login screen, which Loaded.logIn then opens
            // and fills.
            activity.findViewById(com.pelvora.PathCare.R.id.login).performClick();
            Loaded.logIn(System.getProperty("username"), System.getProperty("password", ""));
        }
        // Each 100 ms round starts at most one recorded service, so several pending starts take
        // several rounds.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = system.getNextStartedService();
            if (service != null) Loaded.startService(service);
        }
        System.out.println("Title: " + activity.getTitle());
        View screen = activity.getWindow().getDecorView();
        print(screen.findViewById(android.R.id.content));
        // Dismissed dialogs are skipped by the isShowing check; only AlertDialogs are printed,
        // with their title and message.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog instanceof AlertDialog)
                System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
        // The bitmap takes the laid-out decor view's size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, as it does under a Maven build.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /** Prints the shown text of a view tree, a list's rows a line each. */
    static void print(View view) {
        // A hidden view and everything inside it are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Builds every row straight from the adapter, not only the rows on screen, and
            // flattens each row to one line with text().
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                System.out.println("Row: " + text(list.getAdapter().getView(i, null, list)));
        } else if (view instanceof TextView) {
            System.out.println("Shows: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder s = new StringBuilder();
        // Joins the children's text with single spaces, depth first; a view that is neither a
        // TextView nor a group gives an empty string.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s.append(" ").append(text(((ViewGroup) view).getChildAt(i)));
        return s.toString().trim();
    }
}
