/*
 * Drives the app under Robolectric the way a fresh process, the system and a user would. reset()
 * clears the statics that otherwise carry over between tests run in one JVM. database() and
 * launch() then load the shared Database and wait for it through settle(). startService() stands
 * in for the system's delivery of service starts, and the other helpers act on the UI: resolving
 * activities through the manifest, filling the login screen, and pressing menu and context items.
 * Call reset() before a test builds anything.
 */
package com.pelvora.PathCare.Database;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvora.PathCare.Service.UpdateService;
import com.pelvora.PathCare.UI.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;

/** Test helper: the shared Database loaded afresh from the files on disk, and the system's and user's parts. */
public class Loaded {
    /** Clears the app's process-wide statics, so each test starts as a fresh process would. */
    public static void reset() throws Exception {
        // With _sharedDb cleared, the next sharedDatabase call builds a new Database and loads it
        // from disk.
        Database._sharedDb = null;
        Database._patientListAdapter = null;
        Database._newPatientListAdapter = null;
        Database.loadingDialog = null;
        Database.isUpdating = false;
        // Makes Installation.id read the INSTALLATION file again.
        Installation.id = null;
        Patient.selectedReq = null;
        set("com.pelvora.PathCare.UI.MainActivity", "requisitionListFragment", "patientListFragment", "reportFragment",
                "adFragment", "patient", "requisition", "xml", "main");
        set("com.pelvora.PathCare.UI.AdFragment", "patient", "requisition");
        set("com.pelvora.Shared.AppTracker", "_appTracker");
        // Drops the running service, so the next startService builds a new one.
        service = null;
    }

    /**
     * The fields are set through reflection because they are out of reach from here. set(null,
     * null) works only on static fields, and getDeclaredField throws on a missing name, so a
     * renamed field makes reset fail instead of passing silently.
     */
    static void set(String cls, String... fields) throws Exception {
        for (String name : fields) {
            Field f = Class.forName(cls).getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    public static Database database() throws Exception {
        reset();
        // sharedDatabase starts the load on updateThread; settle waits for that load to end.
        Database db = Database.sharedDatabase(RuntimeEnvironment.getApplication());
        settle();
        return db;
    }

    static ServiceController<UpdateService> service;
    /**
     * startId is never reset, not even by reset(), so every onStartCommand in the run gets a new,
     * larger id, as on a device.
     */
    static int startId;

    /** Does the system's part for a recorded start of UpdateService: one running service, built on the first
     * start and handed each further one, built anew only after it stopped itself. */
    public static UpdateService startService(Intent intent) {
        // isStoppedBySelf turns true once the service has called stopSelf; the next start then
        // builds and creates a fresh instance, as the system recreates a stopped service.
        if (service == null || shadowOf(service.get()).isStoppedBySelf())
            service = Robolectric.buildService(UpdateService.class, intent).create();
        // Every start goes through onStartCommand, including the first, because create() runs only
        // onCreate.
        service.get().onStartCommand(intent, 0, ++startId);
        return service.get();
    }

    /** Launches MainActivity as the launcher does and waits for the stored reports to load. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // setup() drives the activity through create, start, resume and becoming visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle();
        return c;
    }

    /** Waits until the database's load from disk has ended and its LOAD_FINISHED is delivered. */
    public static void settle() throws Exception {
        // Needs a shared Database to exist already. Polls every 10 ms for at most 3000 rounds,
        // about 30 s, idling the main looper each round so posts from the loading thread run. It
        // stops once updateThread is null.
        for (int i = 0; i < 3000 && Database.existingSharedDatabase().updateThread != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // This last idle delivers whatever the thread posted just before it ended, such as
        // LOAD_FINISHED.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app started, or null. */
    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts, as the system does, the activity the manifest resolves the intent to. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws Exception {
        // The class name comes from the manifest's match for the intent, so an action with no
        // matching activity fails here.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        T a = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Fills in the Login screen that the app asked for and presses Accept &amp; Login, as a user does. */
    public static <T extends Activity> T logIn(String user, String password) throws Exception {
        // Requires that the app has already started the login activity; next() returns that
        // recorded start.
        T login = start(next());
        ((TextView) login.findViewById(3)).setText(user);
        ((TextView) login.findViewById(5)).setText(password);
        login.findViewById(7).performClick();
        return login;
    }

    /** Lets the display draw its next frame (layout, and the action bar's menu when invalidated). */
    public static void frame() {
        // Advancing the looper by one frame delay runs the Choreographer's frame callbacks, which
        // lay out the views and rebuild an invalidated menu.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
    }

    /** The options menu as the action bar holds it after the next frame: as the activity created and last prepared it. */
    public static Menu menu(Activity a) {
        frame();
        // The window's menu is not exposed, so its options-panel state is read through reflection;
        // its menu field is the one the activity last prepared.
        Object panel = ReflectionHelpers.callInstanceMethod(a.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Presses the shown item (or sub-menu item) with this title in that menu. */
    public static boolean press(Activity a, String title) {
        MenuItem item = find(menu(a), title);
        if (item == null) throw new AssertionError("no menu item " + title);
        // Dispatches through onMenuItemSelected as the framework does; the result is whether the
        // activity handled the item.
        boolean done = a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
        return done;
    }

    /** Long-presses the list's row and picks the context menu item with this title. */
    public static void context(ListView list, int position, String title) {
        frame();
        // getChildAt counts the rows on screen, so position is a visible row, not an adapter
        // position.
        list.showContextMenuForChild(list.getChildAt(position));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(title)) shadowOf(menu).clickOnItem(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown menu item (or sub-menu item) with this title, or null. */
    public static MenuItem find(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Depth first, so the first match in menu order wins. A hidden item with the title is
            // passed over, but the sub-menu of a hidden item is still searched.
            if (title.contentEquals(item.getTitle()) && item.isVisible()) return item;
            MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
            if (sub != null) return sub;
        }
        return null;
    }
}
