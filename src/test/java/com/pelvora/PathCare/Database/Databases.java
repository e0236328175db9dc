package com.pelvora.PathCare.Database;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

/**
 * Test fixture: Database is a process-wide singleton, so each test starts it anew on its own
 * application and waits, as the app does, until the reports on disk are loaded.
 */
public class Databases {
    public static void reset() {
        Database._sharedDb = null;
        Database._patientListAdapter = null;
        Database._newPatientListAdapter = null;
        Database.loadingDialog = null;
        Database.isUpdating = false;
    }

    public static Database loaded(Context context) throws InterruptedException {
        reset();
        Database db = Database.sharedDatabase(context);
        for (int i = 0; i < 100 && (db.isLoading || db.updateThread != null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return db;
    }
}
