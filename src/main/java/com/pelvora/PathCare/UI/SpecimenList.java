/*
 * Lists the specimens of one requisition for one patient and offers menu actions for that patient.
 * onCreate looks up the patient from the "patientId" extra and the requisition from the "reqNo"
 * extra through the shared database. It closes the screen if either is missing, and otherwise
 * shows the requisition's specimen adapter. Menu actions are dispatched by comparing item titles,
 * so the strings added in onCreateOptionsMenu must match those tested in onOptionsItemSelected.
 */
package com.pelvora.PathCare.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;

public class SpecimenList extends LoadingListActivity {
    /**
     * Kept for the menu handlers, which read the patient's name and email; stays null when
     * onCreate finished early for an unknown patient.
     */
    Patient patient = null;

    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
        // Window features must be requested before any content is set, so this follows
        // super.onCreate directly.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        
	setTitle("Specimens");
                
	// pull in our specimen list
	patient = Database.sharedDatabase(this).patientWithId(getIntent().getStringExtra("patientId"));
        // finish does not end onCreate, hence the nested else branches that keep a missing patient
        // or requisition from being used.
        if (patient == null) {
            finish();
        } else {
            Requisition r = patient.requisitionWithNumber(getIntent().getStringExtra("reqNo"));
            if (r == null) {
                finish();
            } else {
                setListAdapter(r.specimenListAdapter(this));
                
                getActionBar().setSubtitle(patient.title+" "+patient.firstName+" "+patient.surname);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-synced each time the screen returns to the front, so the spinner reflects an update
        // that started or finished while another screen was showing.
        setProgressBarIndeterminateVisibility(Database.sharedDatabase(this).isUpdating());
    }

    protected void onListItemClick (ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        ListItem i = (ListItem)getListAdapter().getItem(position);
        // Each row opens its own detail through show, so this screen needs no knowledge of the row
        // types.
        if (i != null) {
            i.show(this);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Only Refresh gets an icon and may sit in the action bar; the other items go to the
        // overflow menu.
        MenuItem i = menu.add("Refresh");
	i.setIcon(android.R.drawable.ic_menu_rotate);
	i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add("Email PathCare");
        menu.add("Email Patient");
        menu.add("Patient Notes");
        menu.add("Show Legend");
        menu.add("Cumulative");
        return true;
    }
    
    public boolean onOptionsItemSelected (MenuItem item) {
        // Every branch overwrites the superclass result, so the return value only says whether one
        // of these titles matched.
        boolean retVal = super.onOptionsItemSelected(item);
        if (item.getTitle().equals("Refresh")) {
            Database.sharedDatabase(this).update();
            retVal = true;
        } else if (item.getTitle().equals("Email PathCare")) {
            Email.sendEmail(this, "Helpdesk <helpdesk@support.example>", "Enquiry", "");
            retVal = true;
        } else if (item.getTitle().equals("Email Patient")) {
            // With a stored email the recipient is "title first surname<email>"; otherwise the
            // composer opens with no recipient.
            if (patient.email != null && patient.email.length() > 0)
                Email.sendEmail(this, patient.title + " " + patient.firstName + " " + patient.surname + "<" + patient.email + ">", "", "");
            else
                Email.sendEmail(this, "", "", "");
            retVal = true;
        } else if (item.getTitle().equals("Patient Notes")) {
            // The notes and cumulative screens receive the same patientId extra this screen was
            // started with.
            Intent i = new Intent("com.pelvora.PathCare.VIEW_NOTES");
            i.putExtra("patientId", getIntent().getStringExtra("patientId"));
            startActivity(i);
            retVal = true;
        } else if (item.getTitle().equals("Show Legend")) {
            Intent i = new Intent("com.pelvora.PathCare.VIEW_LEGEND");
            startActivity(i);
            retVal = true;
        } else if (item.getTitle().equals("Cumulative")) {
            Intent i = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
            i.putExtra("patientId", getIntent().getStringExtra("patientId"));
            startActivity(i);
            retVal = true;
        } else {
            retVal = false;
        }
        return retVal;
    }
}
