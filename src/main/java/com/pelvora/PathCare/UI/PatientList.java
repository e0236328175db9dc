/*
 * Shows the app's patients in a list backed by a shared database, switching between an "All" tab,
 * a "New" tab and search results, and opens the login screen first when no password is stored.
 * Each tap on a row either opens the item or, in linking mode, links the chosen patient to the
 * patient picked from the long-press menu. The menus dispatch on their item titles to sort, sync,
 * open other screens and delete data. Deleting a patient or a date range removes files under the
 * private "patients" directory and the in-memory list entries, and appends the message numbers to
 * the "msgsToDelete" preference.
 */
package com.pelvora.PathCare.UI;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.Database.Specimen;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class PatientList extends LoadingListActivity
{
	/**
	 * Created in onCreateOptionsMenu, so it stays null until the menu is built; refreshList and
	 * the query change listener read the query from it.
	 */
	SearchView searchTextView = null;
	
	/**
	 * The patient whose row was long-pressed, kept so onContextItemSelected and deletePatient can
	 * act on it after the context menu closes.
	 */
	Patient menuPatient = null;
	/**
	 * Non-null only while in linking mode, which changes what a row tap does, suppresses the
	 * context menu and makes Back leave the mode instead of closing the screen.
	 */
	Patient linkingPatient = null;
	
	/**
	 * Filled by selectedEndDate with the specimens in the chosen range and read by beginDeleting
	 * once the user confirms.
	 */
	ArrayList<Specimen> toBeDeleted = null;
	ProgressDialog deletingDialog = null;
		
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setTitle("Patients");
	    setListAdapter(Database.sharedDatabase(this).patientListAdapter());
	    registerForContextMenu(getListView());
	    
	    // Check if we have the password stored
	    if (PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").length() == 0)
	    {
	    	// With no saved password the login screen is started and no sync runs; otherwise the
	    	// shared database updates and refreshes before the tabs are built.
	    	Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
	    	startActivity(intent);
	    }
	    else
	    {
	    	Database.sharedDatabase(this).update();
	    	Database.sharedDatabase(this).refresh();
	    }
	    
        // Create tabs
        ActionBar.Tab allTab = getActionBar().newTab();
        allTab.setText("All");
        allTab.setTabListener(new ActionBar.TabListener() {
			
        	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) { refreshList(); }
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { refreshList(); }
		});
        getActionBar().addTab(allTab);
        ActionBar.Tab newTab = getActionBar().newTab();
        newTab.setText("New");
        newTab.setTabListener(new ActionBar.TabListener() {
			
        	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) { }
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) { refreshList(); }
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { refreshList(); }
		});
        getActionBar().addTab(newTab);
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Index 1 is the second tab added, so the screen opens on "New".
        getActionBar().setSelectedNavigationItem(1);
        
        refreshList();
    }
	
	@Override
	protected void onStart() {
	  super.onStart();
	  // Reports the start and stop of this screen to the analytics tracker.
	  EasyTracker.getInstance().activityStart(this);
	}
	@Override
	protected void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this);
	}
	
	void showAll()
	{
		setListAdapter(Database.sharedDatabase(this).patientListAdapter());
	}
	
	void showNew()
	{
		setListAdapter(Database.sharedDatabase(this).createNewListAdapter());
	}
	
	@Override
	void statusUpdated() {
		super.statusUpdated();
		refreshList();
	}
	
	/**
	 * A non-empty search query takes precedence over the tabs; otherwise the selected tab is told
	 * apart only by its text, so any tab not titled exactly "All" shows the new-items list.
	 */
	void refreshList()
	{
		if (null != searchTextView && searchTextView.getQuery().length() > 0) setListAdapter(Database.sharedDatabase(this).createSearchListAdapter(searchTextView.getQuery().toString()));
		else if (getActionBar().getSelectedTab().getText().equals("All")) showAll();
		else showNew();
	}
	
	// Destroy listeners
	public void onDestroy()
	{
		// Database listeners are destroyed only when this screen was started with the main
		// launcher action.
		if (getIntent().getAction().equals(Intent.ACTION_MAIN))
			Database.sharedDatabase(this).destroyListeners();
		
		super.onDestroy();
	}
	
	public void searchTextChanged(String text)
	{
		refreshList();
	}
	
	// Refresh when we reappear
	public void onResume()
	{
	    // The title bar spinner mirrors whether the database is still updating, and all of the
	    // app's notifications are cleared when the list comes back into view.
	    super.onResume();
	    
	    // Update the progress bar
	    setProgressBarIndeterminateVisibility(Database.sharedDatabase(this).isUpdating());
	    
	    // Clear all of the notifications
	    NotificationManager nManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    nManager.cancelAll();
	    
	    refreshList();
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
        ListItem i = (ListItem)getListAdapter().getItem(position);
        if (null == i) return;
        
        // See if we're linking
        if (null == linkingPatient) i.show(this);
        else if (!i.itemType().equalsIgnoreCase("patient"))
        {
        	// In linking mode only patients are accepted; a report or other item shows this dialog
        	// and linking mode stays on.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Unable to Link");
        	builder.setMessage("The item you've selected isn't a patient. You can only link patients together.");
        	builder.setPositiveButton("Dismiss", null);
        	builder.show();
        }
        else if (i == linkingPatient)
        {
        	// Reference comparison: the same patient object that started linking cannot be linked
        	// to itself.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Unable to Link");
        	builder.setMessage("You've selected the source patient. Please select a different patient.");
        	builder.setPositiveButton("Dismiss", null);
        	builder.show();
        }
        else
        {
        	// Link the two patients
        	Patient linkTo = (Patient)i;
        	// Links the source patient to the tapped one, then leaves linking mode by clearing the
        	// field and restoring the title and subtitle.
        	Database.sharedDatabase(this).linkPatients(linkingPatient, linkTo);
        	
        	// Reset variables and refresh
        	linkingPatient = null;
        	setTitle("Patients");
            getActionBar().setSubtitle(null);
        	// The text argument is not used; searchTextChanged rebuilds the list from the current
        	// query and tab.
        	searchTextChanged(searchTextView.getQuery().toString());
        }
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
    {
		super.onCreateOptionsMenu(menu);
		
	    // Search controls
	    MenuItem srch = menu.add("Search");
	    // Builds the search view here and stores it in the field in the same statement.
	    srch.setActionView(searchTextView = new SearchView(this));
	    srch.setIcon(android.R.drawable.ic_menu_search);
	    srch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    searchTextView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submission to the search view's default handling; the
				// list already follows each keystroke.
				return false;
			}
			
			public boolean onQueryTextChange(String newText) {
				// Every keystroke rebuilds the adapter, so search results track the query as it is
				// typed.
				searchTextChanged(newText);
				return false;
			}
		});
	    
	    // Refresh button
	    MenuItem refresh = menu.add("Refresh");
	    refresh.setIcon(android.R.drawable.ic_menu_rotate);
	    refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    
	    // General menu items
	    menu.add("Email PathCare");
	    menu.add("Patient Notes");
	    menu.add("Mark all as read");
	    
	    // Sort by
	    SubMenu sortBy = menu.addSubMenu("Sort By");
	    sortBy.add("Date");
	    sortBy.add("Name");
	    sortBy.add("Unread Status");
	    sortBy.add("Linked Status");
	    
	    // Settings
	    menu.add("Settings");
	    
	    // Feedback menu
	    SubMenu feedback = menu.addSubMenu("Feedback");
	    feedback.add("Rate");
	    feedback.add("Feedback & Suggestions");
	    feedback.add("Tell a friend");
	    
	    // ICD10 codes
	    menu.add("ICD10 Codes");
	    
	    // Change password
	    menu.add("Change Password");
	    
	    // Delete by date range
	    menu.add("Delete by Date Range");
	    
	    return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    // Items are matched by their titles, so a title here must match the string used in
	    // onCreateOptionsMenu exactly or the item falls through to the superclass.
	    if (item.getTitle().equals("Refresh"))
	    {
	    	Database.sharedDatabase(this).update();
	    	return true;
	    }
	    
	    else if (item.getTitle().equals("Email PathCare"))
	    {
	    	Email.sendEmail(this, "Helpdesk <helpdesk@lab.example>", "Enquiry", "");
	    	return true;
	    }
	    
	    else if (item.getTitle().equals("Patient Notes"))
	    {
	    	// Show patient notes
	    	Intent intent = new Intent("com.pelvora.PathCare.VIEW_NOTES");
	    	startActivity(intent);
	    	return true;
	    }
	    
	    else if (item.getTitle().equals("Mark all as read"))
	    {
	    	// Rebuilds the list so read markers update at once.
	    	Database.sharedDatabase(this).markAllAsRead();
	    	refreshList();
	    	return true;
	    }
	    
	    // Sort options
	    else if (item.getTitle().equals("Date"))
	    {
	    	// Sort modes are stored as 0 for Date, 1 for Name, 2 for Unread Status and 3 for
	    	// Linked Status; the preference is committed before the database is asked to re-sort,
	    	// and the list is then rebuilt.
	    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	e.putInt("sortMode", 0);
	    	e.commit();
	    	
	    	Database.sharedDatabase(this).sort();
	    	refreshList();
	    	return true;
	    }
	    else if (item.getTitle().equals("Name"))
	    {
	    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	e.putInt("sortMode", 1);
	    	e.commit();
	    	
	    	Database.sharedDatabase(this).sort();
	    	refreshList();
	    	return true;
	    }
	    else if (item.getTitle().equals("Unread Status"))
	    {
	    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	e.putInt("sortMode", 2);
	    	e.commit();
	    	
	    	Database.sharedDatabase(this).sort();
	    	refreshList();
	    	return true;
	    }
	    
	    else if (item.getTitle().equals("Linked Status"))
	    {
	    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    	e.putInt("sortMode", 3);
	    	e.commit();
	    	
	    	Database.sharedDatabase(this).sort();
	    	refreshList();
	    	return true;
	    }
	    
	    // Feedback options
	    else if (item.getTitle().equals("Rate"))
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Unable to Rate");
        	builder.setMessage("The rating option will only work once the app's on the Play Store.");
        	builder.setPositiveButton("Dismiss", null);
        	builder.show();
        	return true;
	    }
	    else if (item.getTitle().equals("Tell a friend"))
	    {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Unable to get link");
        	builder.setMessage("The tell a friend option will only work once the app's on the Play Store.");
        	builder.setPositiveButton("Dismiss", null);
        	builder.show();
			return true;
	    }
	    else if (item.getTitle().equals("Feedback & Suggestions"))
	    {
	    	// Feedback email
	    	Email.sendEmail(this, "Feedback <feedback@lab.example>", "PathCare for Android - Feedback and Suggestions", "");
	    	return true;
	    }
	    
	    // Settings
	    else if (item.getTitle().equals("Settings"))
	    {
	    	Intent intent = new Intent("com.pelvora.PathCare.VIEW_SETTINGS");
	    	startActivity(intent);
	    	return true;
	    }
	    
	    // ICD 10 Codes
	    else if (item.getTitle().equals("ICD10 Codes"))
	    {
	    	Intent intent = new Intent("com.pelvora.PathCare.VIEW_ICD10");
	    	startActivity(intent);
	    	return true;
	    }
	    
	    // Changing password
	    else if (item.getTitle().equals("Change Password"))
	    {
	    	Intent intent = new Intent("com.pelvora.PathCare.ASK_CHANGE_PASSWORD");
	    	startActivity(intent);
	    	return true;
	    }
	    
	    // Deleting by date range
	    else if (item.getTitle().equals("Delete by Date Range"))
	    {
	    	// Display a date selector
	    	DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// monthOfYear is zero-based, as is GregorianCalendar's month argument, so it
					// passes straight through; the resulting time is midnight of the chosen day.
					selectedStartDate(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
				}
			}, 2012, 9, 2);
	    	// The date picker opens on fixed initial values, not on today's date.
	    	dp.setTitle("Select start date");
	    	
	    	dp.show();
	    	return true;
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * First step of the date range delete: only the start date is checked against the current
	 * time, and a future start shows an error and stops the flow.
	 */
	void selectedStartDate(Date date)
	{
		// Make sure it's valid - i.e, it's not in the future
		if (date.getTime() > System.currentTimeMillis())
		{
			// Show an error message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Invalid Date");
	    	builder.setMessage("The date you selected is in the future. Please select a date in the past.");
	    	builder.setPositiveButton("Dismiss", null);
	    	builder.show();
	    	return;
		}
		
		// Display another date picker
		final Date startDate = date;
		// The start date is captured as a final local so the second picker's listener can hand
		// both dates to selectedEndDate.
		DatePickerDialog dp = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				selectedEndDate(startDate, new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
			}
		}, 2012, 9, 2);
    	dp.setTitle("Select end date");
    	
    	dp.show();
    	
	}
	
	/**
	 * Builds the delete list for an inclusive range of whole days and asks for confirmation; the
	 * dates may arrive in either order.
	 */
	void selectedEndDate(Date startDate, Date endDate)
	{
		// Make sure start date < end date
		if (startDate.compareTo(endDate) > 0)
		{
			// Swap them
			Date temp = startDate;
			// If the end was picked before the start, the two are swapped, so picking day 5 then
			// day 2 covers days 2 through 5.
			startDate = endDate;
			endDate = temp;
		}
		// The end day counts in full: the range ends at the start of the next day
		GregorianCalendar end = new GregorianCalendar();
		// Moving the end forward one day makes the last day inclusive: for days 1 to 3, specimens
		// at or after day 1 midnight and before day 4 midnight qualify.
		end.setTime(endDate);
		end.add(GregorianCalendar.DATE, 1);
		endDate = end.getTime();
		
		// Create arrays of all the specimens that we're gonna delete
		toBeDeleted = new ArrayList<Specimen>();
		// Walks every patient in the full patient list, not the current tab or search result, then
		// each of its requisitions and each of their specimens.
		for (int i = 0; i < Database.sharedDatabase(this).patientListAdapter().getCount(); i++)
		{
			Patient p = (Patient)Database.sharedDatabase(this).patientListAdapter().getItem(i);
			for (int x = 0; x < p.requisitionListAdapter(this).getCount(); x++)
			{
				Requisition r = (Requisition)p.requisitionListAdapter(this).getItem(x);
				for (int y = 0; y < r.specimenListAdapter(this).getCount(); y++)
				{
					// If it's within the date range then delete it
					Specimen s = (Specimen)r.specimenListAdapter(this).getItem(y);
					// Half-open test: a specimen at exactly the start instant is included and one
					// at the adjusted end instant is not.
					if (s.date.compareTo(startDate) >= 0 && s.date.compareTo(endDate) < 0)
						toBeDeleted.add(s);
				}
			}
		}
		
		// If no reports to delete, we'll stop right here
		if (toBeDeleted.size() == 0)
		{
			// With nothing in range the user is told so and no confirmation is shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("No Reports");
	    	builder.setMessage("There are no reports to delete between the selected dates.");
	    	builder.setPositiveButton("Dismiss", null);
	    	builder.show();
	    	return;
		}
		
		// Otherwise, we will prompt the user for confirmation
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			
			// Only the Delete button starts deletion; Cancel just dismisses the dialog.
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Yes, do delete
					beginDeleting();
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The count in the title and message is the number of specimens collected above.
    	builder.setTitle("Delete " + toBeDeleted.size() + " Reports");
    	builder.setMessage("Are you sure you want to delete " + toBeDeleted.size() + " reports?");
    	builder.setPositiveButton("Delete", dialogClickListener);
    	builder.setNegativeButton("Cancel", dialogClickListener);
    	builder.show();
	}
	
	/**
	 * Deletes every specimen in toBeDeleted, removing emptied requisitions and patients along the
	 * way, and records the message numbers so they stay deleted.
	 */
	void beginDeleting()
	{
		// Set up a progress dialog for the deletion
		deletingDialog = new ProgressDialog(this);
		deletingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		deletingDialog.setMessage("Deleting reports...");
		deletingDialog.setCancelable(false);
		deletingDialog.setMax(toBeDeleted.size());
		
		// Get a list of what's currently marked as deleted
		ArrayList<String> msgIds = new ArrayList<String>();
		// The stored value is a pipe-separated list; for example "12|15" with specimens numbered
		// 20 and 21 is saved back as "12|15|20|21".
		for(String msgId : PreferenceManager.getDefaultSharedPreferences(this).getString("msgsToDelete", "").split("\\|")) {
			msgIds.add(msgId);
		}
		
		// Delete all reports
		for (int i = 0; i < toBeDeleted.size(); i++)
		{
			deletingDialog.setProgress(i);
			
			Specimen s = toBeDeleted.get(i);
			// Each deleted specimen's message number is appended to the pending list.
			msgIds.add("" + s.msgNum);
			
			// Delete the XML
			File f = new File(s.xmlPath);
			// The specimen's XML file is deleted and the specimen is removed from its requisition
			// before the requisition's count is checked, so the last specimen leaves a count of
			// zero.
			f.delete();
			
			// Remove the specimen
			s.requisition.specimenListAdapter(this).remove(s);
			
			// If there are no more specimens, delete the requisition
			if (s.requisition.specimenListAdapter(this).getCount() == 0)
			{
				// Delete the requisition folder
				File patientsDir = this.getDir("patients", Context.MODE_PRIVATE);
	    		// An empty requisition has its folder under patients, then the patient id, then
	    		// the requisition number deleted, and is removed from its patient's list.
	    		File patientDir = new File(patientsDir, s.requisition.patientId);
	    		File reqDir = new File(patientDir, s.reqNo);
	    		DeleteRecursive(reqDir);
	    		
	    		// Remove the requisition
	    		s.requisition.patient.requisitionListAdapter(this).remove(s.requisition);
			}
			
			// If there are no more requisitions, delete the patient folder and patient
			if (s.requisition.patient.requisitionListAdapter(this).getCount() == 0)
			{
				// Checked on every iteration, so the patient folder named by id number and MRI is
				// deleted and the patient removed once its last requisition is gone.
				File patientsDir = this.getDir("patients", Context.MODE_PRIVATE);
	    		File patientDir = new File(patientsDir, s.requisition.patient.idNumber + "_" + s.requisition.patient.mri);
	    		DeleteRecursive(patientDir);
	    		
	    		// Remove the patient
	    		Database.sharedDatabase(this).patientListAdapter().remove(s.requisition.patient);
			}
		}
		
		// Mark these reports as to be deleted
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Committed after the loop, so all of this run's message numbers are written in one save.
		e.putString("msgsToDelete", TextUtils.join("|", msgIds));
		e.commit();
		
		// Refresh the list and go
		refreshList();
	}
	
	/**
	 * Shows Link, Unlink, View Cumulative, Patient Notes and Delete for a long-pressed patient
	 * row; in linking mode and on non-patient rows the menu stays empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		if (null != linkingPatient) return;
		
		// Get the item selected
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The adapter position from the menu info identifies the long-pressed row in the current
		// adapter.
		ListItem i = (ListItem)getListAdapter().getItem(info.position);
		if (!i.itemType().equalsIgnoreCase("patient")) return; // Show nothing if not a patient
		Patient p = (Patient)i;
		// Saved so the chosen action can still reach this patient after the menu closes.
		menuPatient = p;
		
		// Ok, we have a patient. Let's display the options
		MenuItem mi;
		
		menu.add("Link");
		
		// Only show unlink if we have linked patients
		if (p.linkedPatients.size() > 0)
			menu.add("Unlink");
		
		// Add view cumulative button
		mi = menu.add("View Cumulative");
		Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
		// The patient id passed to other screens is the id number and MRI joined by an underscore,
		// the same form as the patient's folder name.
		intent.putExtra("patientId", p.idNumber + "_" + p.mri);
		mi.setIntent(intent);
		
		// Add view patient notes button
		mi = menu.add("Patient Notes");
		intent = new Intent("com.pelvora.PathCare.VIEW_NOTES");
		intent.putExtra("patientId", p.idNumber + "_" + p.mri);
		mi.setIntent(intent);
		
		menu.add("Delete");
	}
	
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context items are also matched by title; "View Cumulative" and "Patient Notes" have no
		// branch here and reach the Intent branch below.
		if (item.getTitle().equals("Link"))
		{
			// Set linking mode to true
			linkingPatient = menuPatient;
			// Entering linking mode shows the source patient's title, first name and surname as
			// the subtitle until linking ends.
			setTitle("Link Patient To");
			getActionBar().setSubtitle(linkingPatient.title + " " + linkingPatient.firstName + " " + linkingPatient.surname);
			
			// Show a message if they haven't seen it before
			if (PreferenceManager.getDefaultSharedPreferences(this).getInt("hasShownLinkMessage", 0) == 0)
			{
				// This help dialog appears only while the "hasShownLinkMessage" preference is 0;
				// it is set to 1 right after, so the dialog is seen once.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle("Linking Patients");
            	builder.setMessage("Select the patient to you want to link to. To cancel, press the back button.");
            	builder.setPositiveButton("Dismiss", null);
            	builder.show();
            	
            	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            	e.putInt("hasShownLinkMessage", 1);
            	e.commit();
			}
			
			return true;
		}
		else if (item.getTitle().equals("Unlink"))
		{
			// Unlink the patient and refresh
			Database.sharedDatabase(this).unlinkPatient(menuPatient);
			// Rebuilds the list so the unlinked patient's new state shows.
			searchTextChanged(searchTextView.getQuery().toString());
			
			return true;
		}
		else if (item.getTitle().equals("Delete"))
		{
			// Make sure we want to delete
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Yes, delete the patient
						deletePatient();
						break;
					}
				}
			};
			// Deletion runs only after the Delete button in this dialog is pressed.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle("Delete Patient");
	    	builder.setMessage("Are you sure you want to delete this patient and all their data?");
	    	builder.setPositiveButton("Delete", dialogClickListener);
	    	builder.setNegativeButton("Cancel", dialogClickListener);
	    	builder.show();
			
			return true;
		}
		else if (item.getIntent() != null)
		{
			// "View Cumulative" and "Patient Notes" carry the Intent set in onCreateContextMenu. It is
			// started here: the platform's own start runs from a non-activity context and fails.
			startActivity(item.getIntent());
			return true;
		}
		// Titles not handled above go to the superclass.
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Deletes depth-first, emptying each directory before deleting the directory itself, because a
	 * directory must be empty before File.delete can remove it.
	 */
	void DeleteRecursive(File fileOrDirectory)
	{
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);

	    fileOrDirectory.delete();
	}
	
	/**
	 * Deletes the patient chosen in the context menu: logs the action, queues every specimen's
	 * message number, deletes the patient's folders and removes it from the list.
	 */
	void deletePatient()
	{
		// Log this
		Database.log("Delete Patient", menuPatient.mri, "", "");
		
		// Add any specimens left to delete to the list of msgIds to delete
		ArrayList<String> msgIds = new ArrayList<String>();
		// Existing pending message numbers are read first so the new ones are appended rather than
		// replacing them.
		for(String msgId : PreferenceManager.getDefaultSharedPreferences(this).getString("msgsToDelete", "").split("\\|"))
			msgIds.add(msgId);
		// Every specimen of every requisition of the patient contributes its message number.
		for (int x = 0; x < menuPatient.requisitionListAdapter(this).getCount(); x++)
		{
			Requisition r = (Requisition)menuPatient.requisitionListAdapter(this).getItem(x);
			for (int i = 0; i < r.specimenListAdapter(this).getCount(); i++)
			{
				Specimen s = (Specimen)r.specimenListAdapter(this).getItem(i);
				msgIds.add(s.msgNum + "");
			}
		}
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
		e.putString("msgsToDelete", TextUtils.join("|", msgIds));
		e.commit();
		
		// Delete the patient folder and its linked patients' folders
		File patientsDir = this.getDir("patients", Context.MODE_PRIVATE);
		// Folders are named by id number and MRI joined with an underscore.
		File patientDir = new File(patientsDir, menuPatient.idNumber + "_" + menuPatient.mri);
		DeleteRecursive(patientDir);
		// Folders of linked patients are deleted too, though only menuPatient itself is removed
		// from the list below.
		for (Patient linked : menuPatient.linkedPatients)
			DeleteRecursive(new File(patientsDir, linked.idNumber + "_" + linked.mri));
		
		// Remove the patient
		Database.sharedDatabase(this).patientListAdapter().remove(menuPatient);
		
		// Trigger a database update
		Database.sharedDatabase(this).update();
	}
	
	/**
	 * Back leaves linking mode if it is active, restoring the normal title; otherwise it closes
	 * the screen.
	 */
	public void onBackPressed()
	{
		if (null == linkingPatient)
		{
			finish();
		}
		else
		{
			linkingPatient = null;
			setTitle("Patients");
        	getActionBar().setSubtitle(null);
		}
	}
}
