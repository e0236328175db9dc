/*
 * Checks Utils helpers that start activities, and its size formatter. Mail and share helpers are
 * read through the EXTRA_INTENT wrapped in the started Intent, while rate and followOnTwitter are
 * checked by their data URI. Each getNextStartedActivity call consumes one started Intent, so
 * every helper call must be followed by exactly one read, in the same order.
 */
package com.pelvora.Shared;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void callsStartTheirIntents() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.sendFeedback(a);
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("PathCare - Feedback & Suggestions", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The feedback body must include an app line naming PathCare and its version, 1.0.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" - App: PathCare 1.0\n"));

        Utils.tellAFriend(a, "Try it", "A lab app");
        mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("PathCare - Try it", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The given message becomes the whole body after two leading newlines, and the subject is
        // prefixed with "PathCare - ".
        assertEquals("\n\nA lab app", mail.getStringExtra(Intent.EXTRA_TEXT));

        Utils.rate(a);
        assertEquals("market://details?id=com.pelvora.PathCare", shadowOf(a).getNextStartedActivity().getDataString());
        Utils.followOnTwitter(a, "lab");
        assertEquals("http://www.twitter.com/lab", shadowOf(a).getNextStartedActivity().getDataString());
        Utils.share(a, "Subject", "http://x.example/");
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("http://x.example/", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void formatSizeTruncatesToEachUnit() {
        // The expected values show that division truncates and that TB is the top unit. 1023 stays
        // in bytes, 1536 (1.5 KB) gives "1 KB", and 5 MB plus one byte gives "5 MB". 2048 TB is
        // not carried into a larger unit.
        assertEquals("1023 B", Utils.formatSize(1023));
        assertEquals("1 KB", Utils.formatSize(1536));
        assertEquals("5 MB", Utils.formatSize(5L * 1024 * 1024 + 1));
        assertEquals("3 GB", Utils.formatSize(3L * 1024 * 1024 * 1024));
        assertEquals("2048 TB", Utils.formatSize(2048L * 1024 * 1024 * 1024 * 1024));
    }
}
