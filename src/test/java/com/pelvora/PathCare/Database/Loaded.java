package com.pelvora.PathCare.Database;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.pelvora.PathCare.UI.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** Test helper: the shared Database loaded afresh from the files on disk, and the system's and user's parts. */
public class Loaded {
    public static Database database() throws Exception {
        Database._sharedDb = null;
        Database._patientListAdapter = null;
        Database._newPatientListAdapter = null;
        Database.loadingDialog = null;
        Database.isUpdating = false;
        Patient.selectedReq = null;
        MainActivity.main = null;
        Database db = Database.sharedDatabase(RuntimeEnvironment.getApplication());
        db.updateThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        return db;
    }

    /** The next activity the app started, or null. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts, as the system does, the activity the manifest resolves the intent to. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        T a = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Presses the options-menu item (or sub-menu item) with this title. */
    public static boolean press(Activity a, String title) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        MenuItem item = find(menu, title);
        if (item == null) throw new AssertionError("no menu item " + title);
        boolean done = a.onOptionsItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) return item;
            if (item.hasSubMenu() && find(item.getSubMenu(), title) != null) return find(item.getSubMenu(), title);
        }
        return null;
    }
}
