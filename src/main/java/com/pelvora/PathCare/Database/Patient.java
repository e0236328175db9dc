/*
 * Models a patient, draws their list row and saves their details to app-private storage.
 * Requisitions and notes live in two lazily built ListItemListAdapters. The row, numUnread and
 * latestDate all walk the requisition adapter and each requisition's specimen adapter to count
 * unread specimens and find the newest specimen date. createOnFile and show both key the patient
 * by idNumber joined to mri with an underscore, and the static selectedReq drives the highlight in
 * every patient's requisition list.
 */
package com.pelvora.PathCare.Database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.PathCare.R;
import com.pelvora.PathCare.UI.MainActivity;
import com.pelvora.PathCare.UI.RequisitionList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

public class Patient extends ListItem {
    /**
     * Static, so one selection covers all patients; the requisition adapter's getView compares
     * each row against it.
     */
    public static Requisition selectedReq = null;
    public String mri = "";
    public String idNumber = "";//ID or passport number
    public String title = "";//Mr, Ms, Dr, Prof, etc
    public String firstName = "";
    public String surname = "";

    public String email = "";

    /**
     * Saved as the links property in Info.xml; the linkedPatients list, not this string, decides
     * whether the row shows the link icon.
     */
    public String linkedPatientsString = "";
    public ArrayList<Patient> linkedPatients = new ArrayList<>();

    /**
     * Package-private and created lazily by the accessors below; while null, numUnread and
     * latestDate see no requisitions and requisitionWithNumber returns null.
     */
    ListItemListAdapter _reqListAdapter = null;
    /**
     * Note.save reads this directly to refresh the list after a note changes.
     */
    ListItemListAdapter _noteListAdapter = null;

    BroadcastReceiver bc = null;

    @Override
    public View listViewRow(Context c) {
        RelativeLayout layout = new RelativeLayout(c);

        ImageView imgView = new ImageView(c);
        imgView.setId(1);
        // Any unread specimen switches to the other icon; numUnread counts only requisitions
        // already in the adapter.
        imgView.setImageResource(numUnread() == 0 ? R.drawable.user : R.drawable.usernew);
        imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(70, 70);
        lp.addRule(RelativeLayout.ALIGN_LEFT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        imgView.setLayoutParams(lp);

        layout.addView(imgView);

        TextView textLabel = new TextView(c);
        textLabel.setId(2);
        textLabel.setText(title + " " + firstName + " " + surname);
        textLabel.setPadding(5, 5, 0, 2);
        textLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Medium);
        textLabel.setTextColor(Color.BLACK);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_TOP);
        lp1.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
        textLabel.setLayoutParams(lp1);

        layout.addView(textLabel);

        TextView detailTextLabel = new TextView(c);
        detailTextLabel.setId(3);
        detailTextLabel.setMaxLines(1);
        detailTextLabel.setPadding(5, 0, 0, 2);
        detailTextLabel.setText("ID Number: " + idNumber);
        detailTextLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Small);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.BELOW, textLabel.getId());
        lp2.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
        detailTextLabel.setLayoutParams(lp2);

        layout.addView(detailTextLabel);

        TextView detailTextLabel2 = new TextView(c);
        detailTextLabel2.setId(4);
        detailTextLabel2.setMaxLines(1);
        detailTextLabel2.setPadding(5, 0, 0, 2);
        // Calling requisitionListAdapter here creates an empty adapter if none exists, so a
        // patient with no requisitions reads 0 requisitions and the epoch start date from
        // latestDate.
        detailTextLabel2.setText(requisitionListAdapter(c).getCount() + " requisitions, latest: " + DateFormat.getLongDateFormat(c).format(latestDate()) + " - " + DateFormat.getTimeFormat(c).format(latestDate()));
        detailTextLabel2.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Small);

        RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp3.addRule(RelativeLayout.BELOW, detailTextLabel.getId());
        lp3.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
        detailTextLabel2.setLayoutParams(lp3);

        layout.addView(detailTextLabel2);

        // Id 5 pins the link icon to the right edge, added only when at least one linked patient
        // is loaded.
        if (linkedPatients.size() > 0) {
            ImageView imgView1 = new ImageView(c);
            imgView1.setId(5);
            imgView1.setImageResource(R.drawable.link);
            imgView1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(70, 70);
            lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp4.addRule(RelativeLayout.CENTER_VERTICAL);
            imgView1.setLayoutParams(lp4);

            layout.addView(imgView1);
        }

        return layout;
    }

    /**
     * Example: two requisitions holding 2 and 1 unread specimens give 3; a requisition whose
     * specimen adapter is still null adds nothing.
     */
    public int numUnread() {
        int num = 0;

        if (_reqListAdapter != null) {
            for (int x = 0; x < _reqListAdapter.getCount(); x++) {
                Requisition r = (Requisition) _reqListAdapter.getItem(x);
                if (r._specimenListAdapter != null) {
                    for (int i = 0; i < r._specimenListAdapter.getCount(); i++) {
                        Specimen s = (Specimen) r._specimenListAdapter.getItem(i);

                        if (s.unread)
                            num++;
                    }
                }
            }
        }

        return num;
    }

    public boolean createOnFile(Context c) throws FileNotFoundException, IOException {
        // The default call refuses to replace an existing patient folder.
        return createOnFile(c, false);
    }

    public boolean createOnFile(Context c, boolean overwrite) throws FileNotFoundException, IOException {
        boolean val = false;

        File patientsDir = c.getDir("patients", Context.MODE_PRIVATE);
        System.out.println(patientsDir.getAbsolutePath());
        // Example: idNumber 123 and mri M9 give the folder 123_M9, the same key show passes on.
        File patientDir = new File(patientsDir, idNumber + "_" + mri);

        // An existing folder without overwrite returns false and writes nothing; with overwrite
        // the folder is reused and Info.xml rewritten.
        if (patientDir.exists() && !overwrite)
            return val;
        else
            patientDir.mkdirs();

        File patientInfo = new File(patientDir, "Info.xml");

        Properties props = new Properties();
        props.setProperty("mri", this.mri);
        props.setProperty("idNumber", this.idNumber);
        props.setProperty("title", this.title);
        props.setProperty("firstName", this.firstName);
        props.setProperty("surname", this.surname);
        props.setProperty("email", this.email);
        props.setProperty("links", this.linkedPatientsString);

        // Write errors are not caught here: they propagate to the caller instead of returning
        // false.
        try (FileOutputStream out = new FileOutputStream(patientInfo)) {
            props.storeToXML(out, null);
        }

        val = true;

        return val;
    }

    /**
     * The context only matters on the first call; later calls return the same adapter whatever
     * context is passed.
     */
    public ListItemListAdapter requisitionListAdapter(final Context c) {
        if (_reqListAdapter == null) {
            _reqListAdapter = new ListItemListAdapter(c) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    ListItem i = this.getItem(position);

                    View view = i.listViewRow(this.savedContext);

                    // Only the row equal to the shared selectedReq gets the highlight background;
                    // all other rows keep the default.
                    if (Patient.selectedReq != null && Patient.selectedReq.equals(i))
                        view.setBackgroundColor(Color.parseColor("#99CCFF"));

                    return view;
                }

            };
        }

        return _reqListAdapter;
    }

    public ListItemListAdapter noteListAdapter(final Context c) {
        // Unlike the requisition adapter, rows here get no selection highlight.
        if (_noteListAdapter == null)
            _noteListAdapter = new ListItemListAdapter(c);

        return _noteListAdapter;
    }

    public Requisition requisitionWithNumber(String num) {
        // Does not create the adapter, so a patient whose requisitions were never loaded gets
        // null; matching ignores case.
        if (num == null || num.length() == 0 || _reqListAdapter == null)
            return null;

        for (int i = 0; i < _reqListAdapter.getCount(); i++) {
            Requisition item = (Requisition) _reqListAdapter.getItem(i);

            if (num.equalsIgnoreCase(item.number))
                return item;
        }

        return null;
    }

    public Note noteWithId(Context c, String id) {
        if (id == null || id.length() == 0)
            return null;

        // Going through noteListAdapter creates the adapter if needed, so this never sees a null
        // list; ids match ignoring case.
        for (int i = 0; i < noteListAdapter(c).getCount(); i++) {
            Note item = (Note) noteListAdapter(c).getItem(i);

            if (id.equalsIgnoreCase(item.noteId))
                return item;
        }

        return null;
    }

    @Override
    public void show(Context c) {
        // Selects by the same idNumber_mri key used for the patient's folder. Outside MainActivity
        // (PatientList) the older one-screen RequisitionList shows the patient's requisitions.
        if (c instanceof MainActivity)
            Database.sharedDatabase(c).patientSelected(idNumber + "_" + mri);
        else
            c.startActivity(new Intent(c, RequisitionList.class).putExtra("patientId", idNumber + "_" + mri));
    }

    public Date latestDate() {
        // Starts at the epoch, so with no specimens the result is that date; each specimen's date
        // must be non-null for the after call.
        Date date = new Date(0);

        if (_reqListAdapter != null) {
            for (int x = 0; x < _reqListAdapter.getCount(); x++) {
                Requisition r = (Requisition) _reqListAdapter.getItem(x);

                if (r._specimenListAdapter != null) {
                    for (int i = 0; i < r._specimenListAdapter.getCount(); i++) {
                        Specimen s = (Specimen) r._specimenListAdapter.getItem(i);

                        // Strictly later only, so equal dates keep the first one found.
                        if (s.date.after(date))
                            date = s.date;
                    }
                }
            }
        }

        return date;
    }

    public String itemType() {
        return "Patient";
    }
}
