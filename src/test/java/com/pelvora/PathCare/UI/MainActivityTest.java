package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelvora.PathCare.Database.Loaded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsPatientListWithLoginCover() throws Exception {
        Loaded.database();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pelvora.PathCare", MainActivity.class.getName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity a = c.get();
        assertTrue(a.getFragmentManager().findFragmentByTag("leftFragment") instanceof PatientListFragment);
        View cover = a.findViewById(com.pelvora.PathCare.R.id.cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }
}
