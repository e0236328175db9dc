/*
 * Checks that a fresh launch after Loaded.reset puts a PatientListFragment in the left pane and
 * shows the login cover.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;

import android.view.View;

import com.pelvora.PathCare.Database.Loaded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsPatientListWithLoginCover() throws Exception {
        Loaded.reset();
        MainActivity a = Loaded.launch().get();
        assertTrue(a.getFragmentManager().findFragmentByTag("leftFragment") instanceof PatientListFragment);
        View cover = a.findViewById(com.pelvora.PathCare.R.id.cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
    }
}
