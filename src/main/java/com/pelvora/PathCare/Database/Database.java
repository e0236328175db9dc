/*
 * Keeps the app's in-memory patient store as one shared instance. A low-priority thread reads
 * patient, requisition and specimen folders from private storage and merges linked patients. The
 * main thread then swaps that list into the shared patient adapter, attaches notes and broadcasts
 * LOAD_FINISHED. A receiver registered at construction handles update and load events: it adds the
 * patients, requisitions, specimens and notes the update service reports, and after a load it
 * sorts the list, closes the progress dialog and starts an update. Other methods link or unlink
 * patients, build derived adapters, and post registration or log data to a remote form.
 */
package com.pelvora.PathCare.Database;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pelvora.PathCare.R;
import com.pelvora.PathCare.UI.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Most state is static, so the adapters, credentials and context outlive any one instance;
 * sharedDatabase hands out the single instance the rest of the app uses.
 */
public class Database {

    /**
     * Created lazily by sharedDatabase; existingSharedDatabase returns it as-is, which may be
     * null.
     */
    static Database _sharedDb = null;
    /**
     * Reloaded from preferences on construction, on LOAD_STARTED and LOAD_FINISHED, and in update;
     * log sends it as mpNum.
     */
    static String username = "";
    /**
     * Read from preferences only on LOAD_STARTED; updateServer reads the stored password directly
     * and does not use this field.
     */
    static String password = "";
    /**
     * Set from Installation.id in the constructor and sent with every server post; it stays empty
     * until the first Database is built.
     */
    static String deviceId = "";
    static String versionName = "";
    /**
     * Master patient list. It is created by patientListAdapter, or by the main-thread step of
     * _loadFromDisk, and its contents are replaced on each disk load.
     */
    static ListItemListAdapter _patientListAdapter = null;
    /**
     * Patients with unread specimens. Only createNewListAdapter assigns it, and foundSpecimen
     * keeps it current after that.
     */
    static ListItemListAdapter _newPatientListAdapter = null;
    /**
     * Context from the first construction; preferences, storage, adapters and broadcasts all go
     * through it for the life of the process.
     */
    static Context savedContext = null;

    //Is updating or not?
    public static boolean isUpdating = false;

    static boolean loadedOnce = false;

    //Loading dialog box
    public static ProgressDialog loadingDialog = null;

    //Broadcaster
    BroadcastReceiver bc = null;
    /**
     * Context the receiver was registered on, kept so destroyListeners unregisters it from the
     * same one.
     */
    Context bcContext = null;

    //Update thread
    Thread updateThread = null;

    //Whether loading from disk is in progress
    boolean isLoading = false;

    long lastUpdate = 0L;

    /**
     * Reads the app version and the saved username, stores the context, fetches the install id,
     * then loads from disk and registers the receiver through createListeners. A failure while
     * reading the version or username is only printed, and the earlier static values are kept.
     */
    public Database(Context c) {
        try {
            //Getting app version
            PackageInfo pkg = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            Database.versionName = pkg.versionName;

            Database.username = PreferenceManager.getDefaultSharedPreferences(c).getString("username", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Must be stored before Installation.id runs, because that call is passed savedContext.
        savedContext = c;

        //Get this device's install id
        Database.deviceId = Installation.id(Database.savedContext);

        createListeners();
    }

    /**
     * Not synchronized. The context passed on the first call is kept, and contexts passed on later
     * calls are ignored.
     */
    public static Database sharedDatabase(Context c) {
        if(_sharedDb == null) {
            _sharedDb = new Database(c);
        }
        return _sharedDb;
    }

    /**
     * Forwards to the main activity only when one is registered; otherwise the selection is
     * dropped.
     */
    public void patientSelected(String patientId) {
        if(MainActivity.main != null) {
            MainActivity.main.setPatientSelected(patientId);
        }
    }

    /**
     * setReportSelected takes the number first and the XML second, the reverse of this method's
     * parameters.
     */
    public void requisitionSelected(String reportXml, String reqNo) {
        if(MainActivity.main != null) {
            MainActivity.main.setReportSelected(reqNo, reportXml);
        }
    }

    /**
     * Never creates an instance, so it returns null until sharedDatabase has been called once.
     */
    public static Database existingSharedDatabase() {
        return _sharedDb;
    }

    /**
     * Unregistering and clearing bc lets a later createListeners register a fresh receiver. If
     * unregisterReceiver throws IllegalArgumentException, the exception is printed, bc stays set
     * and the dialog is left open.
     */
    public void destroyListeners() {
        if(bc != null) {
            try {
                bcContext.unregisterReceiver(bc);
                bc = null;

                if(loadingDialog != null) { loadingDialog.dismiss(); }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts a disk load first, which does nothing while updateThread is set, then registers the
     * receiver only if bc is null. A second call while bc is set therefore only triggers refresh.
     */
    public void createListeners() {
        refresh();
        if(bc == null) {
            bcContext = savedContext;
            // Registered without a handler, so onReceive runs on the main thread and every adapter
            // change made from it happens there.
            bc = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_FOUNDPATIENT")) {
                        foundPatient(intent);
                    } else if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_FOUNDREQUISITION")) {
                        foundRequisition(intent);
                    } else if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_FOUNDSPECIMEN")) {
                        foundSpecimen(intent);
                    } else if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_FOUNDNOTE")) {
                        foundNote(intent);
                    } else if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_STARTED")) {
                        //Update started
                        isUpdating = true;
                    } else if(intent.getAction().equals("com.pelvora.PathCare.UPDATE_FINISHED")) {
                        //Update finished
                        isUpdating = false;

                        // Resorts once the update is over, because requisitions and specimens that
                        // arrive after their patient change latestDate and numUnread.
                        sort();
                    } else if(intent.getAction().equals("com.pelvora.PathCare.LOAD_STARTED")) {
                        //Load from disk started
                        username = PreferenceManager.getDefaultSharedPreferences(savedContext).getString("username", "");
                        password = PreferenceManager.getDefaultSharedPreferences(savedContext).getString("password", "");

                        // Also set by _loadFromDisk on its own thread before the broadcast goes
                        // out.
                        isLoading = true;
                    } else if(intent.getAction().equals("com.pelvora.PathCare.LOAD_FINISHED")) {
                        //Load from disk finished - notes done loading
                        username = PreferenceManager.getDefaultSharedPreferences(savedContext).getString("username", "");

                        isLoading = false;
                        // Clearing updateThread lets the next refresh start a new load. The load
                        // loop also reads this field to stop early.
                        updateThread = null;

                        sort();

                        if(loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        // Every completed disk load is followed by a service update and a server
                        // post.
                        update();
                    } else if(intent.getAction().equals("com.pelvora.PathCare.REMOVE_SPECIMENWITHPATH")) {
                        //Removing a specimen with a path
                        Specimen s = null;
                        // Walks every patient, requisition and specimen until one whose xmlPath
                        // equals the extra is found; the labelled break leaves all three loops at
                        // the first match.
                        search:
                        for(int i=0; i < patientListAdapter().getCount(); i++) {
                            Patient p = (Patient)patientListAdapter().getItem(i);
                            for(int x=0; x < p.requisitionListAdapter(savedContext).getCount(); x++) {
                                Requisition r = (Requisition)p.requisitionListAdapter(savedContext).getItem(x);
                                for(int y=0; y < r.specimenListAdapter(savedContext).getCount(); y++) {
                                    Specimen candidate = (Specimen)r.specimenListAdapter(savedContext).getItem(y);
                                    if(candidate.xmlPath.equals(intent.getStringExtra("xmlPath"))) {
                                        s = candidate;
                                        break search;
                                    }
                                }
                            }
                        }

                        // Removes the specimen from the adapter of the requisition it points to,
                        // which is the one it was found in.
                        if(s != null && s.requisition != null && s.requisition.specimenListAdapter(savedContext) != null) {
                            s.requisition.specimenListAdapter(savedContext).remove(s);
                        }
                    }
                }
            };
            // The filter must list every action handled above; an action left out here never
            // reaches onReceive.
            IntentFilter i = new IntentFilter();
            i.addAction("com.pelvora.PathCare.UPDATE_FOUNDPATIENT");
            i.addAction("com.pelvora.PathCare.UPDATE_FOUNDREQUISITION");
            i.addAction("com.pelvora.PathCare.UPDATE_FOUNDSPECIMEN");
            i.addAction("com.pelvora.PathCare.UPDATE_FOUNDNOTE");
            i.addAction("com.pelvora.PathCare.UPDATE_STARTED");
            i.addAction("com.pelvora.PathCare.UPDATE_FINISHED");
            i.addAction("com.pelvora.PathCare.LOAD_STARTED");
            i.addAction("com.pelvora.PathCare.LOAD_FINISHED");
            i.addAction("com.pelvora.PathCare.REMOVE_SPECIMENWITHPATH");
            // From API 33 a dynamically registered receiver must say whether it is exported, and
            // RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bcContext.registerReceiver(bc, i, Context.RECEIVER_NOT_EXPORTED);
            } else {
                bcContext.registerReceiver(bc, i);
            }
        }
    }

    /**
     * On first use, creates the adapter, shows a non-cancelable horizontal progress dialog and
     * starts a disk load. The dialog is closed on LOAD_FINISHED or in destroyListeners. Almost
     * every method reaches the patient list through here, so whichever runs first can raise the
     * dialog.
     */
    public ListItemListAdapter patientListAdapter() {
        if(_patientListAdapter != null) {
            return _patientListAdapter;
        } else {
            _patientListAdapter = new ListItemListAdapter(savedContext);

                loadingDialog = new ProgressDialog(savedContext);
                loadingDialog.setProgressStyle(loadingDialog.STYLE_HORIZONTAL);
                loadingDialog.setMessage("Loading patients...");
                loadingDialog.setCancelable(false);
                loadingDialog.show();

            refresh();
            return _patientListAdapter;
        }
    }

    /**
     * Builds a fresh three-entry legend on each call, always in the order Normal, Abnormal,
     * Critical.
     */
    public ListItemListAdapter graphLegendListAdapter() {
        ListItemListAdapter li = new ListItemListAdapter(savedContext);
        LegendItem leg = new LegendItem();
        leg.imageResourceId = R.drawable.normal;
        leg.title = "Normal";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.abnormal;
        leg.title = "Abnormal";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.critical;
        leg.title = "Critical";
        li.add(leg);
        return li;
    }

    /**
     * Starts at most one minimum-priority load thread at a time. While updateThread is non-null,
     * further calls do nothing, and LOAD_FINISHED is what clears it.
     */
    public void refresh() {
        if(updateThread == null) {
            updateThread = new Thread() {
                @Override
                public void run() {
                    _loadFromDisk();
                    System.out.println("Refreshed");
                }
            };
            updateThread.setName("LoadFromDiskThread");
            updateThread.setPriority(Thread.MIN_PRIORITY);
            updateThread.start();
        }
    }

    /**
     * Asks the app's own update service to run; the explicit package keeps the intent inside the
     * app. It then reloads the username and posts a registration or update to the server.
     */
    public void update() {
        Intent intent = new Intent();
        intent.setAction("com.pelvora.PathCare.UPDATE");
        intent.setPackage(savedContext.getPackageName());
        savedContext.startService(intent);
        username = PreferenceManager.getDefaultSharedPreferences(savedContext).getString("username", "");

        updateServer();
    }

    /**
     * Reports busy during either a service update or a disk load.
     */
    public boolean isUpdating() {
        return isUpdating || isLoading;
    }

    public boolean isLoading() { return isLoading; }

    /**
     * The sortMode preference picks the order: 0 puts the newest latestDate first, 1 sorts on
     * surname plus first name ascending, 2 puts the most unread first, 3 puts the most linked
     * patients first. Any other value returns 0 for every pair. For example, mode 2 with p1 at 3
     * unread and p2 at 1 gives 1 - 3 = -2, so p1 comes first.
     */
    public void sort() {
        patientListAdapter().sort(new Comparator<ListItem>() {
        @Override
        public int compare(ListItem item1, ListItem item2) {
            int i = 0;
            Patient p1 = (Patient)item1;
            Patient p2 = (Patient)item2;
            if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 0) {
                // Comparing p2 to p1, rather than p1 to p2, gives descending dates.
                i = (p2.latestDate().compareTo(p1.latestDate()));
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 1) {
                // The two names are joined before comparing, so "Smith"+"Ann" gives "SmithAnn",
                // which sorts before "SmithBob".
                i = (p1.surname + p1.firstName).compareTo(p2.surname + p2.firstName);
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 2) {
                i = (p2.numUnread() - p1.numUnread());
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 3) {
                i = p2.linkedPatients.size() - p1.linkedPatients.size();
            }
            return i;
        }
        });
        // The comparator sort alone does not redraw, so the list views are refreshed here.
        patientListAdapter().notifyDataSetChanged();
    }

    /**
     * Uses the same comparator as sort() on a given adapter but does not call
     * notifyDataSetChanged; foundSpecimen uses it for the unread list.
     */
    public void sort(ListItemListAdapter adapter) {
        adapter.sort(new Comparator<ListItem>() {
        @Override
        public int compare(ListItem item1, ListItem item2) {
            int i = 0;
            Patient p1 = (Patient)item1;
            Patient p2 = (Patient)item2;
            if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 0) {
                i = (p2.latestDate().compareTo(p1.latestDate()));
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 1) {
                i = (p1.surname + p1.firstName).compareTo(p2.surname + p2.firstName);
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 2) {
                i = (p2.numUnread() - p1.numUnread());
            } else if(PreferenceManager.getDefaultSharedPreferences(savedContext).getInt("sortMode", 0) == 3) {
                i = p2.linkedPatients.size() - p1.linkedPatients.size();
            }
            return i;
        }
        });
    }

    /**
     * Builds a patient from broadcast extras. If a listed patient's link string already names this
     * patient's idNumber_mri key, the new patient is only added to that patient's linkedPatients
     * and is not listed on its own. Otherwise, every key in its own link string that resolves
     * through patientWithId has its requisitions and notes added to the new patient and is removed
     * from the list. The new patient is then listed and the list resorted.
     */
    public void foundPatient(Intent i) {
        //Create patient
        Patient p1 = new Patient();
        p1.idNumber = i.getStringExtra("idNumber");
        p1.mri = i.getStringExtra("mri");
        p1.title = i.getStringExtra("title");
        p1.firstName = i.getStringExtra("firstName");
        p1.surname = i.getStringExtra("surname");
        p1.email = i.getStringExtra("email");
        p1.linkedPatientsString = i.getStringExtra("links");
        p1.requisitionListAdapter(savedContext);
        p1.noteListAdapter(savedContext);

        //See if this patient is the reverse of a link
        for(int x=0; x < patientListAdapter().getCount(); x++) {
            Patient p = (Patient)patientListAdapter().getItem(x);
            // This is a substring test on the raw link string; for example, the links
            // "123_A|456_B" contain the key "456_B".
            if(p.linkedPatientsString != null && p.linkedPatientsString.contains(p1.idNumber + "_" + p1.mri)) {
                p.linkedPatients.add(p1);
                return;
            }
        }

        //Check if this patient has links
        if(p1.linkedPatientsString != null) {
            // Links are separated by "|", and split takes a regex, hence the escaped pipe.
            String[] strLinks = p1.linkedPatientsString.split("\\|");
            for(String linkId : strLinks) {
                Patient pl = patientWithId(linkId);
                if(!(pl == null)) {
                    //move everything over to the parent
                    for(int x=0; x < pl.requisitionListAdapter(savedContext).getCount(); x++) {
                        // The linked patient's requisitions and notes are added here without being
                        // removed from it; the linked patient is then dropped from the list.
                        p1.requisitionListAdapter(savedContext).add(pl.requisitionListAdapter(savedContext).getItem(x));
                    }
                    for(int x=0; x < pl.noteListAdapter(savedContext).getCount(); x++) {
                        p1.noteListAdapter(savedContext).add(pl.noteListAdapter(savedContext).getItem(x));
                    }
                    patientListAdapter().remove(pl);
                }
            }
        }

        //Add to patients
        patientListAdapter().add(p1);

        sort();
    }

    /**
     * Runs on the load thread. Each folder under the private "patients" directory is one patient:
     * Info.xml holds its properties, each subfolder is a requisition and each file inside is a
     * specimen. Patients that carry links are merged afterwards, and the result is handed to the
     * main thread. There the list is swapped in, notes are attached and LOAD_FINISHED is
     * broadcast.
     */
    void _loadFromDisk() {
        isLoading = true;

        Intent intent = new Intent();
        intent.setAction("com.pelvora.PathCare.LOAD_STARTED");
        // LOAD_STARTED lets the receiver reload the stored credentials before the list changes.
        savedContext.sendBroadcast(intent);

        //Load patient directories
        File dir = savedContext.getDir("patients", savedContext.MODE_PRIVATE);
        File[] children = dir.listFiles();

        //New list of patients
        ArrayList<Patient> newListOfPatients = new ArrayList<>(children.length);
        ArrayList<Patient> linkedPatients = new ArrayList<>();

        // Progress is counted in patient folders.
        if(loadingDialog != null) { loadingDialog.setMax(children.length); }

        //Loop through children
        for(int i=0; i < children.length; i++) {
            Patient p1 = new Patient();
            try {
                // If updateThread was cleared while the loop runs, loading stops and LOAD_FINISHED
                // is sent without the list being replaced.
                if(updateThread == null) {
                    intent = new Intent();
                    intent.setAction("com.pelvora.PathCare.LOAD_FINISHED");
                    savedContext.sendBroadcast(intent);
                    return;
                }

                //Load properties
                Properties props = new Properties();
                // Any exception inside this try, such as a missing or malformed Info.xml, is
                // printed and skips only this folder. A patient is added to the new list only
                // after its whole folder has been read.
                props.loadFromXML(new FileInputStream(new File(children[i], "Info.xml")));
                p1.idNumber = props.getProperty("idNumber");
                p1.mri = props.getProperty("mri");
                p1.title = props.getProperty("title");
                p1.firstName = props.getProperty("firstName");
                p1.surname = props.getProperty("surname");
                p1.email = props.getProperty("email");
                p1.linkedPatientsString = props.getProperty("links");

                // Info.xml must carry a links property. Without one, length() throws and the
                // folder is skipped through the catch below.
                if(p1.linkedPatientsString.length() > 0) {
                    linkedPatients.add(p1);
                    System.out.println("Has links");
                }

                //Requisitions
                File[] r = children[i].listFiles();
                for(int o=0; o < r.length; o++) {
                    // Only subdirectories are requisitions, so Info.xml and other plain files are
                    // passed over.
                    if(!r[o].isDirectory()) {
                        continue;
                    }

                    Requisition r1 = new Requisition();
                    r1.number = r[o].getName();
                    r1.patient = p1;
                    r1.patientId = p1.idNumber + "_" + p1.mri;

                    boolean toAdd = true;
                    // If the patient already holds a requisition with this number, its specimens
                    // go into that one and no second copy is added.
                    Requisition existingReq = p1.requisitionWithNumber(r1.number);
                    if(!(existingReq == null)) {
                        r1 = existingReq;
                        toAdd = false;
                    }
                    if(toAdd) {
                        p1.requisitionListAdapter(savedContext).add(r1);
                    }

                    //Specimen
                    File[] s = r[o].listFiles();
                    for(int u=0; u < s.length; u++) {
                        Specimen s1 = new Specimen();
                        s1.requisition = r1;
                        s1.reqNo = r1.number;
                        s1.patientId = r1.patientId;
                        s1.date = new Date(s[u].lastModified());
                        s1.xmlPath = s[u].getAbsolutePath();
                        // Specimen file names are split on dots. For example, "12.ABC.xmlNew"
                        // gives msgNum 12, number "ABC" and unread true, while "12.ABC.xml" is
                        // read. Names with fewer than three parts are ignored, and a first part
                        // that is not a number throws, which skips the whole patient folder.
                        String[] parts = s[u].getName().split("\\.");
                        if(parts.length >= 3) {
                            s1.msgNum = Integer.parseInt(parts[0]);
                            s1.number = parts[1];
                            s1.unread = parts[2].equalsIgnoreCase("xmlNew");

                            //Add to requisition
                            if(r1.specimenWithNumber(s1.number) == null) {
                                // Reached only when the requisition has no specimen with this
                                // number yet, so the first file listed wins.
                                r1.specimenListAdapter(savedContext).add(s1);
                            }
                        }

                    }
                }

                //Add patient
                newListOfPatients.add(p1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Progress is updated on every tenth folder, at i = 0, 10, 20 and so on.
            if(loadingDialog != null && i % 10 == 0) {
                loadingDialog.setProgress(i);
                loadingDialog.setMax(children.length);
            }
        }

        //Add linked patients
        for(Patient p1 : linkedPatients) {
            System.out.println(p1.linkedPatientsString);
            String[] links = p1.linkedPatientsString.split("\\|");
            for(String link : links) {
                System.out.println("Link: " + link);
                Patient p2 = null;
                System.out.println(newListOfPatients.size());
                // Each link key is looked up in the new list, either as a patient's own
                // idNumber_mri key or as the key of a patient already merged into that patient,
                // ignoring case.
                for(int i=0; i < newListOfPatients.size(); i++) {
                    Patient p = newListOfPatients.get(i);
                    if(link.equalsIgnoreCase(p.idNumber + "_" + p.mri)) {
                        p2 = p;
                        break;
                    }
                    for(Patient linkedP: p.linkedPatients) {
                        if(link.equalsIgnoreCase(linkedP.idNumber + "_" + linkedP.mri)) {
                            p2 = p;
                            break;
                        }
                    }
                }
                System.out.println("hey");
                System.out.println(p2);
                // Merges only when a match was found and it is not p1 itself. The matched patient
                // leaves the list, and its requisitions, notes, linked patients and link keys move
                // into p1.
                if(!(p2 == null || p1.equals(p2))) {
                    newListOfPatients.remove(p2);
                    // Removing item x shifts the rest down, so x-- keeps the index on the next
                    // item, and the loop ends when p2's adapter is empty.
                    for(int x=0; x < p2.requisitionListAdapter(savedContext).getCount(); x++) {
                        p1.requisitionListAdapter(savedContext).add(p2.requisitionListAdapter(savedContext).getItem(x));
                        p2.requisitionListAdapter(savedContext).remove(p2.requisitionListAdapter(savedContext).getItem(x));
                        x--;
                    }
                    for(int x=0; x < p2.noteListAdapter(savedContext).getCount(); x++) {
                        p1.noteListAdapter(savedContext).add(p2.noteListAdapter(savedContext).getItem(x));
                        p2.noteListAdapter(savedContext).remove(p2.noteListAdapter(savedContext).getItem(x));
                        x--;
                    }
                    p1.linkedPatients.addAll(p2.linkedPatients);
                    p1.linkedPatients.add(p2);
                    if(p1.linkedPatientsString == null) {p1.linkedPatientsString = "";}
                    // For example, p1 with links "A_1" that merges p2 "7_B", whose own links are
                    // "C_3", ends with "A_1|7_B|C_3".
                    p1.linkedPatientsString = p1.linkedPatientsString + "|" + p2.idNumber + "_" + p2.mri;
                    if(p2.linkedPatientsString != null) {
                        for(String link1 : p2.linkedPatientsString.split("\\|")) {
                            p1.linkedPatientsString += "|" + link1;
                        }
                    }
                }
                System.out.println("done1");
            }
            System.out.println("done");
        }

        //Load notes
        final ArrayList<Patient> listOfPatients = newListOfPatients;
        // The adapter backs the UI, so replacing its contents and attaching notes are posted to
        // the main looper.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // Created here when patientListAdapter was never called, so no progress dialog
                // exists in that case.
                if (_patientListAdapter == null) {
                    _patientListAdapter = new ListItemListAdapter(savedContext);
                }

                // Clearing and refilling keeps the same adapter object, so views already bound to
                // it show the new list.
                _patientListAdapter.clear();
                _patientListAdapter.addAll(listOfPatients);

                sort();

                File dir = savedContext.getDir("notes", savedContext.MODE_PRIVATE);
                File[] notes = dir.listFiles();
                for(File note : notes) {
                    try {
                        Properties p = new Properties();
                        p.loadFromXML(new FileInputStream(note));
                        Note n = new Note();
                        n.patientId = p.getProperty("patientId");
                        n.noteId = p.getProperty("noteId");
                        n.title = p.getProperty("title");
                        n.text = p.getProperty("text");
                        n.date = new Date(note.lastModified());
                        n.path = note.getAbsolutePath();
                        // Notes resolve through patientWithId, so a note for a merged patient
                        // lands on its parent. Notes with an unknown or empty patientId are
                        // dropped, as is any file that fails to parse.
                        Patient par = patientWithId(n.patientId);
                        if (par != null) {
                            n.patient = par;
                            par.noteListAdapter(savedContext).add(n);
                        }
                    } catch (Exception e) {
                        //Skip notes that can't be read
                    }
                }

                // Sent only after the notes are attached, so the receiver's sort and update see
                // the complete list.
                Intent intent = new Intent();
                intent.setAction("com.pelvora.PathCare.LOAD_FINISHED");
                savedContext.sendBroadcast(intent);
                isLoading = false;
                System.out.println("Finished loading");
            }
        });
    }

    /**
     * Returns the listed patient whose idNumber_mri key equals id, ignoring case, or the parent
     * that holds a linked patient with that key. A null or empty id returns null before the
     * adapter is touched, so it never creates the list or dialog.
     */
    public Patient patientWithId(String id) {
        if(id == null || id.length() == 0) {
            return null;
        }

        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            if(id.equalsIgnoreCase(p.idNumber + "_" + p.mri)) {
                return p;
            }
            for(Patient p1 : p.linkedPatients) {
                if (id.equalsIgnoreCase(p1.idNumber + "_" + p1.mri)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Requisitions for unknown patients are dropped, and one for a linked patient attaches to its
     * parent.
     */
    void foundRequisition(Intent i) {
        //Create requisition
        Requisition r = new Requisition();
        r.number = i.getStringExtra("number");
        r.patientId = i.getStringExtra("patientId");
        Patient p = patientWithId(r.patientId);
        if(!(p == null)) {
            r.patient = p;
            p.requisitionListAdapter(savedContext).add(r);
        }
    }

    void foundNote(Intent i) {
        Note n = new Note();
        n.patientId = i.getStringExtra("patientId");
        n.noteId = i.getStringExtra("noteId");
        n.title = i.getStringExtra("title");
        n.text = i.getStringExtra("text");
        // A missing date extra defaults to the current time.
        n.date = new Date(i.getLongExtra("date", System.currentTimeMillis()));
        Patient p = patientWithId(n.patientId);
        if(!(p == null)) {
            n.patient = p;
            p.noteListAdapter(savedContext).add(n);
        }
    }

    /**
     * Missing extras default to unread true, date 0 (the epoch) and msgNum 0. The specimen is
     * dropped unless both the patient and the requisition already exist, so requisitions must
     * arrive before their specimens.
     */
    void foundSpecimen(Intent i) {
        Specimen s = new Specimen();
        s.unread = i.getBooleanExtra("unread", true);
        s.xmlPath = i.getStringExtra("xmlPath");
        s.number = i.getStringExtra("number");
        s.patientId = i.getStringExtra("patientId");
        s.reqNo = i.getStringExtra("reqNo");
        s.date = new Date(i.getLongExtra("date", 0));
        s.msgNum = i.getIntExtra("msgNum", 0);
        Patient p = patientWithId(s.patientId);
        if(!(p == null)) {
            Requisition r = p.requisitionWithNumber(s.reqNo);
            if(!(r == null)) {
                s.requisition = r;
                r.specimenListAdapter(savedContext).add(s);

                // A patient is added to the unread list, and that list resorted, only if the list
                // exists, does not hold the patient yet and the patient now has unread specimens.
                if(p.numUnread() > 0 && (!(_newPatientListAdapter == null)) && _newPatientListAdapter.getPosition(p) == -1) {
                    _newPatientListAdapter.add(p);
                    sort(_newPatientListAdapter);
                }
                if(_newPatientListAdapter != null) {
                    _newPatientListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Collects every patient's notes into a new adapter, in patient-list order.
     */
    public ListItemListAdapter createNotesListAdapter() {
        ListItemListAdapter li = new ListItemListAdapter(savedContext);
        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            for(int x=0; x < p.noteListAdapter(savedContext).getCount(); x++) {
                li.add(p.noteListAdapter(savedContext).getItem(x));
            }
        }
        return li;
    }

    /**
     * Splits the query on single spaces. An item matches when every word appears,
     * case-insensitively, in its text: patients are matched on title, names and idNumber,
     * requisitions on number, notes on title and text. Results list patients first, then
     * requisitions, then notes; for example, "jo 123" matches a patient named John with idNumber
     * 1234.
     */
    public ListItemListAdapter createSearchListAdapter(String srch) {
        String[] words = srch.split(" ");

        //Create list
        ListItemListAdapter li = new ListItemListAdapter(savedContext);

        //Search patients - first
        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            String psrch = p.title + " " + p.firstName + " " + p.surname + " " + p.idNumber;
            boolean foundAll = true;
            for(String word : words) {
                // An empty word, produced by two spaces in a row, is contained in every string, so
                // it never rejects a match.
                if(!psrch.toLowerCase(Locale.ENGLISH).contains(word.toLowerCase())) {
                    foundAll = false;
                    break;
                }
            }
            if(foundAll) {
                li.add(p);
            }
        }

        //Search requisitions - second
        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            for (int x = 0; x < p.requisitionListAdapter(savedContext).getCount(); x++) {
                Requisition r = (Requisition)p.requisitionListAdapter(savedContext).getItem(x);
                String rsrch = r.number;
                boolean foundAll = true;
                for(String word : words) {
                    if(!rsrch.toLowerCase(Locale.ENGLISH).contains(word.toLowerCase())) {
                        foundAll = false;
                        break;
                    }
                }
                if(foundAll) {
                    li.add(r);
                }
            }
        }

        //Search notes - third
        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            for (int x = 0; x < p.noteListAdapter(savedContext).getCount(); x++) {
                Note n = (Note)p.noteListAdapter(savedContext).getItem(x);
                String rsrch = n.title + " " + n.text;
                boolean foundAll = true;
                for(String word : words) {
                    if(!rsrch.toLowerCase(Locale.ENGLISH).contains(word.toLowerCase())) {
                        foundAll = false;
                        break;
                    }
                }
                if(foundAll) {
                    li.add(n);
                }
            }
        }

        return li;
    }

    /**
     * Replaces the shared unread list with a new adapter holding every patient that has unread
     * specimens; foundSpecimen keeps it current afterwards. It is not sorted here.
     */
    public ListItemListAdapter createNewListAdapter() {
        Log.e("Refeshing", "Making new adapter");
        _newPatientListAdapter = new ListItemListAdapter(savedContext);

        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient)patientListAdapter().getItem(i);
            if(p.numUnread() > 0) {
                _newPatientListAdapter.add(p);
            } else {
                Log.e("Refeshing", "Not adding");
            }
        }

        return _newPatientListAdapter;
    }

    /**
     * Shallow copy: a new adapter holding the same patient objects, so changes to a patient show
     * in both.
     */
    public ListItemListAdapter createPatientListAdapterCopy() {
        ListItemListAdapter li = new ListItemListAdapter(savedContext);

        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient) patientListAdapter().getItem(i);
            li.add(p);
        }

        return li;
    }

    /**
     * Returns the lowest non-negative n with no "n.xml" in the notes directory. For example, with
     * 0.xml and 1.xml present it returns "2", and with only 1.xml it returns "0".
     */
    public String generateNewNoteId() {
        int newid = 0;
        File dir = savedContext.getDir("notes", savedContext.MODE_PRIVATE);
        while(true) {
            File newNote = new File(dir, newid + ".xml");
            if(!newNote.exists()) {
                break;
            }
            newid++;
        }
        return "" + newid;
    }

    /**
     * Builds a fresh ten-entry legend on each call, in a fixed order.
     */
    public ListItemListAdapter legendListAdapter() {
        ListItemListAdapter li = new ListItemListAdapter(savedContext);
        LegendItem leg = new LegendItem();
        leg.imageResourceId = R.drawable.bonemarrow;
        leg.title = "Bone Marrow";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.chemistry;
        leg.title = "Chemistry";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.cytology;
        leg.title = "Cytology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.endochrinology;
        leg.title = "Endocrinology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.haematology;
        leg.title = "Haematology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.histology;
        leg.title = "Histology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.microbiology;
        leg.title = "Microbiology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.pcr;
        leg.title = "PCR";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.pharmacology;
        leg.title = "Pharmacology";
        li.add(leg);
        leg = new LegendItem();
        leg.imageResourceId = R.drawable.serology;
        leg.title = "Serology";
        li.add(leg);
        return  li;
    }

    /**
     * Moves p2 under p1: p2 leaves the patient list, its requisitions and notes move to p1, and p1
     * adopts p2 and its linked patients and appends their keys to its link string. p1 is then
     * saved with createOnFile; a save failure is only printed and the in-memory link stays.
     */
    public void linkPatients(Patient p1, Patient p2) {
        patientListAdapter().remove(p2);
        for(int x=0; x < p2.requisitionListAdapter(savedContext).getCount(); x++) {
            p1.requisitionListAdapter(savedContext).add(p2.requisitionListAdapter(savedContext).getItem(x));
            p2.requisitionListAdapter(savedContext).remove(p2.requisitionListAdapter(savedContext).getItem(x));
            x--;
        }
        for(int x=0; x < p2.noteListAdapter(savedContext).getCount(); x++) {
            p1.noteListAdapter(savedContext).add(p2.noteListAdapter(savedContext).getItem(x));
            p2.noteListAdapter(savedContext).remove(p2.noteListAdapter(savedContext).getItem(x));
            x--;
        }
        p1.linkedPatients.addAll(p2.linkedPatients);
        p1.linkedPatients.add(p2);
        if(p1.linkedPatientsString == null) {p1.linkedPatientsString = "";}
        p1.linkedPatientsString = p1.linkedPatientsString + "|" + p2.idNumber + "_" + p2.mri;
        if(p2.linkedPatientsString != null) {
            for(String link : p2.linkedPatientsString.split("\\|")) {
                p1.linkedPatientsString += "|" + link;
            }
        }

        try {
            p1.createOnFile(savedContext, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses linking. Each requisition or note whose patientId equals a linked patient's key
     * moves back to that patient, the linked patients are listed on their own again, and p1's
     * links are cleared and saved. Items whose patientId is p1's own key stay with p1.
     */
    public void unlinkPatient(Patient p1) {
        for(Patient lp : p1.linkedPatients) {
            for(int x=0; x < p1.requisitionListAdapter(savedContext).getCount(); x++) {
                Requisition r =
                        (Requisition) p1.requisitionListAdapter(savedContext).getItem(x);
                // Removing item x shifts later items down, so x-- keeps the scan on the next one.
                if(r.patientId.equals(lp.idNumber + "_" + lp.mri)) {
                    lp.requisitionListAdapter(savedContext).add(r);
                    p1.requisitionListAdapter(savedContext).remove(r);
                    x--;
                }
            }
            for(int x=0; x < p1.noteListAdapter(savedContext).getCount(); x++) {
                Note n =
                        (Note) p1.noteListAdapter(savedContext).getItem(x);
                if(n.patientId.equals(lp.idNumber + "_" + lp.mri)) {
                    lp.noteListAdapter(savedContext).add(n);
                    p1.noteListAdapter(savedContext).remove(n);
                    x--;
                }
            }
        }
        // Appended to the end of the list without a resort.
        patientListAdapter().addAll(p1.linkedPatients);
        p1.linkedPatients.clear();
        p1.linkedPatientsString = "";
        try {
            p1.createOnFile(savedContext, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markAllAsRead() {
        for(int i=0; i < patientListAdapter().getCount(); i++) {
            Patient p = (Patient) patientListAdapter().getItem(i);
            for (int x = 0; x < p.requisitionListAdapter(savedContext).getCount(); x++) {
                Requisition r = (Requisition)p.requisitionListAdapter(savedContext).getItem(x);
                for(int y=0; y < r.specimenListAdapter(savedContext).getCount(); y++) {
                    Specimen s = (Specimen)r.specimenListAdapter(savedContext).getItem(y);
                    // Called with false on every specimen of every patient; the list is redrawn
                    // once at the end.
                    s.setRead(savedContext, false);
                }
            }
        }
        patientListAdapter().notifyDataSetChanged();
    }

    /**
     * Does nothing while no password is stored. The post carries device, app and account details,
     * with action REGISTER until a successful reply has set registeredWithServer and UPDATE after
     * that. Failures are ignored, so registration is tried again on the next call.
     */
    public void updateServer() {
        if(PreferenceManager.getDefaultSharedPreferences(savedContext).getString("password", "").length() != 0) {
            //Create magic key
            String magicKey = android.text.format.DateFormat.format("YMdEMMM", System.currentTimeMillis()).toString();

            //Make request
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("osType", "Android");
            params.put("deviceID", deviceId);
            // The key is the current time formatted with DateFormat.format and a fixed pattern, so
            // it follows the device clock.
            params.put("magickey", magicKey);
            params.put("deviceType", Build.MODEL + " (" + Build.PRODUCT + ")");
            params.put("osVersion", System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")");
            params.put("appVersion", versionName);
            params.put("userid", PreferenceManager.getDefaultSharedPreferences(savedContext).getString("username", ""));
            params.put("password", PreferenceManager.getDefaultSharedPreferences(savedContext).getString("password", ""));
            params.put("deviceToken", "");
            // Once registeredWithServer is true, later calls send UPDATE.
            params.put("action", PreferenceManager.getDefaultSharedPreferences(savedContext).getBoolean("registeredWithServer", false) ? "UPDATE" : "REGISTER");
            params.put("badgemod", "0");
            client.post("https://secure.portal.example/pathprovider/iPad/iPadForm.php", params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                                // Runs only on success, so a failed registration leaves the flag
                                // false.
                                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(savedContext).edit();
                                e.putBoolean("registeredWithServer", true);
                                e.commit();
                        }

                        @Override
                        public void onFailure(Throwable e, String response) {

                        }
                    }
            );
        }
    }

    /**
     * Writes the message to logcat, then posts the same three details with the cached username and
     * a timestamp. Being static, it sends whatever deviceId, versionName and username were last
     * stored, and these are empty before the first Database exists. The reply is ignored either
     * way.
     */
    public static void log(String type, String s1, String s2, String s3) {
        Log.d(type, s1 + ", " + s2 + ", " + s3);
        String action = "LOG";
        // A type containing "error" in any case is sent as ERROR; for example, "NetworkError"
        // gives ERROR, while "Info" stays LOG.
        if(type.toLowerCase(Locale.ENGLISH).contains("error")) {
            action = "ERROR";
        }

        String magicKey = android.text.format.DateFormat.format("YMdEMMM", System.currentTimeMillis()).toString();
        RequestParams params = new RequestParams();
        params.put("osType", "Android");
        params.put("deviceID", deviceId);
        params.put("magickey", magicKey);
        params.put("deviceType", Build.MODEL + " (" + Build.PRODUCT + ")");
        params.put("osVersion", System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")");
        params.put("appVersion", versionName);
        params.put("mpNum", username);
        params.put("action", action);
        params.put("status", type);
        params.put("statusdetail1", android.text.format.DateFormat.format("dd MMMM yyyy h:mm", new Date()).toString());
        params.put("statusdetail2", s1);
        params.put("statusdetail3", s2);
        params.put("statusdetail4", s3);

        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://secure.portal.example/pathprovider/iPad/iPadForm.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                    }

                    @Override
                    public void onFailure(Throwable e, String response) {
                    }
                }
        );
    }
}
