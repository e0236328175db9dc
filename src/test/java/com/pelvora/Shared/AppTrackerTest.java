/*
 * Checks the app's start-up tracking against the local store server. Each launch resets the app's
 * state, launches it again, and waits until both the ad task and the version task have finished.
 * The test then counts the AlertDialogs shown under a given title. It launches twice under one
 * random device model, dismissing the ad after the first launch, and then reads sales.txt to
 * confirm that only one install report carries that model.
 */
package com.pelvora.Shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/** Job 1's AppTracker part against the running store stand-in (stubs/versions.json, stubs/ads.json). */
@RunWith(RobolectricTestRunner.class)
public class AppTrackerTest {
    /** Launches the app as a fresh process would and waits until AppTracker has read versions and ads. */
    static void launch() throws Exception {
        Loaded.reset();
        Loaded.launch();
        AppTracker t = AppTracker._appTracker;
        // Both AsyncTasks must reach FINISHED; if Stubs.await returns false, the assert fails
        // instead of the test going on with half-read data.
        assertTrue(Stubs.await(() -> t.adUpdater.getStatus() == AsyncTask.Status.FINISHED
                && t.versionUpdater.getStatus() == AsyncTask.Status.FINISHED));
    }

    /**
     * The title is compared through String.valueOf, so a dialog with a null title is compared as
     * "null" rather than throwing.
     */
    static List<AlertDialog> shown(String title) {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).map(d -> (AlertDialog) d).collect(Collectors.toList());
    }

    @After
    public void tearDown() throws Exception {
        Loaded.reset();
    }

    @Test
    public void reportsInstallOnceShowsVersionNoticeOnceAndAdUntilDismissed() throws Exception {
        // A random model gives a device name that no earlier run wrote to the append-only
        // sales.txt, so the filter below counts only this test's reports.
        String model = "model-" + UUID.randomUUID();
        ShadowBuild.setModel(model);
        launch();
        assertEquals(1, shown("New Version: 1.1").size());
        assertEquals(1, shown("Meridian Labs Online").size());
        shown("Meridian Labs Online").get(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Don't show again

        launch();
        // Shown dialogs accumulate over the whole test, so a count still at 1 after the second
        // launch means neither the version notice nor the dismissed ad was shown again.
        assertEquals(1, shown("New Version: 1.1").size());
        assertEquals(1, shown("Meridian Labs Online").size());
        // The server writes deviceName as the last tab-separated field of a sale line, so matching
        // on the "\t"+model suffix finds this test's lines; the middle fields must hold type 1 and
        // the app's bundle id.
        List<String> sales = Files.readAllLines(Stubs.dir().toPath().resolve("sales.txt")).stream()
                .filter(l -> l.endsWith("\t" + model)).collect(Collectors.toList());
        assertEquals(1, sales.size());
        assertTrue(sales.get(0).contains("\ttype=1\tcom.pelvora.PathCare\t"));
    }
}
