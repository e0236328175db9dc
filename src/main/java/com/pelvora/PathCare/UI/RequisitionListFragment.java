/*
 * Fragment version of the requisition list. setPatient must be called before the view is created,
 * because onViewCreated reads the static patient to install the adapter and subtitle. Since the
 * field is static, all instances share the last patient set. A tapped row is stored in
 * Patient.selectedReq and then asked to show itself. The title-keyed options menu sends email or
 * opens the notes, legend and cumulative screens.
 */
package com.pelvora.PathCare.UI;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.R;

public class RequisitionListFragment extends LoadingListFragment {

	/**
	 * Static, so it is shared by every instance and outlives any single fragment.
	 */
	static Patient patient = null;
	
	public void onCreate (Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setHasOptionsMenu(true);
	}
	/**
	 * Returns false when no patient matches the id, leaving patient null.
	 */
	public boolean setPatient(String patientId) { 
		patient = Database.sharedDatabase(getActivity()).patientWithId(patientId);
		return patient != null;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle("Requisitions");
		getListView().setBackgroundDrawable(
				getActivity().getResources().getDrawable(R.drawable.left_background));
		registerForContextMenu(getListView());
		
		setListAdapter(patient.requisitionListAdapter(getActivity()));
		getActivity().getActionBar().setSubtitle(patient.title + " " + patient.firstName + " " + patient.surname);
		sort();
		// Single choice mode keeps the tapped requisition marked as selected.
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		ViewGroup.MarginLayoutParams p = 
				(ViewGroup.MarginLayoutParams) getListView().getLayoutParams();
		// Margins are cleared and a new layout is requested so the change takes effect.
		p.setMargins(0, 0, 0, 0);
		getListView().requestLayout();
	}
	public void onResume () {
		super.onResume();
		getActivity().setProgressBarIndeterminateVisibility(Database.sharedDatabase(getActivity()).isUpdating());
	}
	@Override
	public void onListItemClick (ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ListItem i = (ListItem)getListAdapter().getItem(position);
		// The cast assumes every adapter item is a Requisition; selectedReq is recorded before
		// show runs.
		Patient.selectedReq = (Requisition) i;
		if (i != null)
			i.show(getActivity());
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		menu.add("After Request");
		menu.add("Email Patient");
		menu.add("Patient Notes");
		menu.add("Show Legend");
		menu.add("Cumulative");
	}
	@Override
	void sort () {
		patient.requisitionListAdapter(getActivity()).sort();
	}
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		System.out.println(item.getTitle());
		if (item.getTitle().equals("Refresh")) {
			Database.sharedDatabase(getActivity()).update();
		}else if (item.getTitle().equals("After Request")) {
			Email.sendEmail(getActivity(), 
					"Helpdesk <helpdesk@lab.example>", 
					"Enquiry", 
					"");
		} else if (item.getTitle().equals("Email Patient")) {
			// The recipient is the patient's name with the address in angle brackets, but only
			// when an address is stored; otherwise it is left blank.
			if (patient.email != null && patient.email.length() > 0) {
				Email.sendEmail(getActivity(), 
						patient.title + " " + patient.firstName + " " + patient.surname + "<" + patient.email + ">", 
						"", 
						"");
			} else {
				Email.sendEmail(getActivity(), 
						"", 
						"", 
						"");
			}
		} else if (item.getTitle().equals("Patient Notes")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_NOTES");
			// The key is rebuilt from idNumber and mri joined by an underscore; for example, "A1"
			// and "42" give "A1_42".
			intent.putExtra("patientId", patient.idNumber + "_" + patient.mri);
			startActivity(intent);
		} else if (item.getTitle().equals("Show Legend")) {
			Intent intent = new Intent("com.pelvora.PathCare.VIEW_LEGEND");
			startActivity(intent);
		} else if (item.getTitle().equals("Cumulative")) {
			// Cumulative starts CumulativeView directly by class rather than through an intent
			// action.
			Intent intent = new Intent(getActivity(), CumulativeView.class);
			intent.putExtra("patientId", patient.idNumber + "_" + patient.mri);
			startActivity(intent);
		} else return super.onOptionsItemSelected(item);
		return true;
	}
	
}
