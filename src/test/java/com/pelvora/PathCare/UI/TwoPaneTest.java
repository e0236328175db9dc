package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Service.Stubs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 5's right pane on a large landscape screen: AdFragment loads the notification page from the running stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwoPaneTest {
    @After
    public void tearDown() throws Exception {
        Loaded.reset();
    }

    @Test
    @Config(qualifiers = "large-land")
    public void adFragmentLoadsTheNotificationPage() throws Exception {
        Loaded.reset();
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.pelvora.PathCare", MainActivity.class.getName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(a.getFragmentManager().findFragmentByTag("rightFragment") instanceof AdFragment);
        assertTrue(Stubs.await(() -> AdFragment.url.equals(shadowOf(AdFragment.web).getLastLoadedUrl())));
    }
}
