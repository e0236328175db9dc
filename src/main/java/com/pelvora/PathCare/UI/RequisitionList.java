/*
 * Activity listing one patient's requisitions. onCreate resolves the patient from the patientId
 * intent extra and finishes if the patient is unknown. Otherwise it installs the patient's
 * requisition adapter, shows the name as the subtitle and sorts the list. A tapped row is handed
 * to its own show method. The title-keyed options menu refreshes, sends email, or opens notes,
 * legend and cumulative screens.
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

public class RequisitionList extends LoadingListActivity {

	@Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	Patient patient = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view exists, so this comes before
		// the list adapter is installed.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setTitle("Requisitions");
		patient = Database.sharedDatabase(this).patientWithId(getIntent().getStringExtra("patientId"));
		if (patient != null) {
			setListAdapter(patient.requisitionListAdapter(this));
			getActionBar().setSubtitle(patient.title + " " + patient.firstName + " " + patient.surname);
			sort();
		} else finish();
	}
	public void onResume () {
		super.onResume();

		// Re-read on every resume, so the spinner reflects whether the shared database is still
		// updating.
		setProgressBarIndeterminateVisibility(Database.sharedDatabase(this).isUpdating());
	}
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		ListItem i = (ListItem)getListAdapter().getItem(position);
		// A null row is ignored; otherwise the item itself decides which screen to open.
		if (i != null)
			i.show(this);
	}
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem refresh = menu.add("Refresh");
		refresh.setIcon(android.R.drawable.ic_menu_rotate);
		// Refresh shows as an icon in the action bar when there is room, otherwise in the overflow
		// menu.
		refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		
		menu.add("Email PathCare");
		menu.add("Email Patient");
		menu.add("Patient Notes");
		menu.add("Show Legend");
		menu.add("Cumulative");
		return true;
	}
	@Override
	void sort () {
		patient.requisitionListAdapter(this).sort();
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The superclass result is ignored: this method returns true for handled titles and false
		// for any other.
		super.onOptionsItemSelected(item);
		if (item.getTitle().equals("Refresh")) {
			Database.sharedDatabase(this).update();
		}else if (item.getTitle().equals("Email PathCare")) {
			Email.sendEmail(this, 
					"Helpdesk <helpdesk@lab.example>", 
					"Enquiry", 
					"");
		} else if (item.getTitle().equals("Email Patient")) {
			// The recipient is the patient's name with the address in angle brackets, but only
			// when an address is stored. Otherwise the composer opens with no recipient.
			if (patient.email != null && patient.email.length() > 0) {
				Email.sendEmail(this, 
						patient.title + " " + patient.firstName + " " + patient.surname + "<" + patient.email + ">", 
						"", 
						"");
			} else {
				Email.sendEmail(this, 
						"", 
						"", 
						"");
			}
		} else if (item.getTitle().equals("Patient Notes")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_NOTES");
			intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
			startActivity(intent);
		} else if (item.getTitle().equals("Show Legend")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_LEGEND");
			startActivity(intent);
		} else if (item.getTitle().equals("Cumulative")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
			intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
			startActivity(intent);
		} else return false;
		return true;
	}
	
}
