package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.R;
import com.pelvora.Shared.AppTracker;

public class MainActivity extends Activity
{
	
	/**
	 * The fragments are static so they outlive a recreated activity, such as after rotation, and
	 * setupFragments reuses the same instances with their state.
	 */
	static RequisitionListFragment requisitionListFragment = null;
	static PatientListFragment patientListFragment = null;
	static ReportFragment reportFragment = null;
	static AdFragment adFragment = null;

	public static MenuItem addNote = null;
	public static MenuItem emailReport = null;
	public static MenuItem markUnread = null;

	/**
	 * Together with requisition and xml, this decides which pane setupFragments restores: no
	 * patient shows the patient list, a patient without a requisition shows the requisition list,
	 * and both show the report.
	 */
	public static String patient = null;	//The patient currently selected
	public static String requisition = null;//currently selected requisition
	static String xml = null; //currently selected report XML
	
	public static Toast extMsg = null;
	
	FrameLayout leftView = null;
	FrameLayout rightView = null;
	
	public static MainActivity main = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	// Window features must be requested before any content is added, so this stays ahead of
    	// setContentView.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        
        main = this;
        

    	
        Database.sharedDatabase(this);
		AppTracker tracker = AppTracker.sharedInstance(this);
		tracker.updateSales();
        
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("TAB", 1).commit();
        
        // Kept in a static so the back handler can check whether this toast is still showing and
        // exit on a second press.
        extMsg = Toast.makeText(this, "Press back again to exit", Toast.LENGTH_LONG);
    	
        
        RelativeLayout view = new RelativeLayout(this);
		
		setContentView(view);
			if(requisitionListFragment == null)
				requisitionListFragment = new RequisitionListFragment();
			
			if(patientListFragment == null)
				patientListFragment = new PatientListFragment();
			
			if(reportFragment == null)
				reportFragment = new ReportFragment();

			Intent startIntent = getIntent();
			
			setupFragments(view);
			
			//Initialize Listeners
			if(startIntent.getAction().equals(Intent.ACTION_MAIN))
			{
				Database db = Database.sharedDatabase(this);
				db.createListeners();
			}
    }
    
    public void onResume()
    {
    	super.onResume();
    }
    
	/**
	 * Builds the layout for the current configuration. Large screens in landscape get two panes: a
	 * 400 pixel list on the left and the ad fragment filling the rest. Everything else gets one
	 * full-screen pane.
	 */
	public void setupFragments(RelativeLayout view)
	{
		System.out.println("setting up fragments");
		FragmentManager fragmentManager = getFragmentManager();
		
		//Clear stack
		fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		
		//If large screen
		if(((getResources().getConfiguration().screenLayout &
        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        && Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation)
		{
			//create ad fragment if it hasnt been created already
			if(adFragment == null)
				adFragment = new AdFragment();
			
			//Left view holds the patient list/requisition list
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(400,ViewGroup.LayoutParams.MATCH_PARENT);
			//Create a frame layout to contain Patient List and add it to screen
			leftView = new FrameLayout(this);
			// Both layouts use id 1001 for the left container, so a fragment tagged "leftFragment"
			// keeps the same container id across a rotation.
			leftView.setId(1001);
			view.addView(leftView,lp);
			
			//Add right view (ad fragment)
			rightView = new FrameLayout(this);
			rightView.setId(1002);
			lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// RIGHT_OF needs the id set on the left container, so the right pane starts where the
			// 400 pixel column ends.
			lp.addRule(RelativeLayout.RIGHT_OF,leftView.getId());
			view.addView(rightView,lp);
			
			//Check if patient list has already been created or if it needs to be initialized
			FragmentTransaction fragmentTransaction;
			// After recreation the tagged fragment can still be attached, so the code replaces it
			// instead of adding a second fragment under the same tag.
			if(fragmentManager.findFragmentByTag("leftFragment") == null)
			{
				if(patient == null)
				{
					//if no patient is selected then load the patient list
					fragmentTransaction = fragmentManager.beginTransaction();
			    	fragmentTransaction.add(leftView.getId(),patientListFragment,"leftFragment");
			    	// commitAllowingStateLoss avoids the IllegalStateException a plain commit
			    	// throws after state has been saved. The change can then be lost if the
			    	// activity is destroyed.
			    	fragmentTransaction.commitAllowingStateLoss();
				}
				else
				{
					//Load the requisition list with the selected patient
					FragmentTransaction ft2 = fragmentManager.beginTransaction();
			    	ft2.add(leftView.getId(), requisitionListFragment,"leftFragment");
			    	ft2.commitAllowingStateLoss();
			    	requisitionListFragment.setPatient(patient);
				}
			}
			else//if left view is already created
			{
				//if no patient is selected then load the patient list
				if(patient == null)
				{
					FragmentTransaction ft2 = fragmentManager.beginTransaction();
			    	ft2.replace(leftView.getId(), patientListFragment,"leftFragment");
			    	ft2.commitAllowingStateLoss();
				}
				else //load the requisition list with the selected patient
					{
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(leftView.getId(), requisitionListFragment,"leftFragment");
			    	fragmentTransaction.commitAllowingStateLoss();
			    	requisitionListFragment.setPatient(patient);
				}
				
			}
			
			//check if right view is already created
			if(fragmentManager.findFragmentByTag("rightFragment") == null)
			{
				fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(rightView.getId(), adFragment,"rightFragment");
				fragmentTransaction.commitAllowingStateLoss();
			}
			else
			{
				FragmentTransaction ft2 = fragmentManager.beginTransaction();
		    	ft2.replace(rightView.getId(), adFragment,"rightFragment");
		    	ft2.commitAllowingStateLoss();
			}
			
		}
		else //if small screen
		{
			
			//remove the ad fragment if it's been created
			if(fragmentManager.findFragmentByTag("rightFragment") != null)
			{
				// The small layout has no right container, so any attached ad fragment is removed.
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.remove(adFragment);
				fragmentTransaction.commitAllowingStateLoss();
			}
			
			//Load one frame to occupy whole screen
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			//Create a frame layout to contain Patient List and add it to screen
			leftView = new FrameLayout(this);
			leftView.setId(1001);
			view.addView(leftView,lp);
			
			//check if left view is already created
			FragmentTransaction fragmentTransaction;
			if(fragmentManager.findFragmentByTag("leftFragment") == null)
			{
				System.out.println("is null");
				if(patient == null)
				{
					//if no patient is selected then load the patient list
					fragmentTransaction = fragmentManager.beginTransaction();
			    	fragmentTransaction.add(leftView.getId(),patientListFragment,"leftFragment");
			    	fragmentTransaction.commitAllowingStateLoss();
				}
				else if(requisition == null)
				{
					//a patient is selected but no requisition
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(leftView.getId(),requisitionListFragment,"leftFragment");
					requisitionListFragment.setPatient(patient);
			    	fragmentTransaction.commitAllowingStateLoss();
				}
				else
				{
					//load the report fragment
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.add(leftView.getId(),reportFragment,"leftFragment");
					reportFragment.setRequisition(patient,requisition,xml);
			    	fragmentTransaction.commitAllowingStateLoss();
			    	reportFragment.reset();
				}
			}
			else//if left view is already created
			{
				//if no patient is selected then load the patient list
				if(patient == null)
				{
					//load patient list
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(leftView.getId(), patientListFragment,"leftFragment");
			    	fragmentTransaction.commitAllowingStateLoss();
				}
				else if(requisition == null)
				{
					//load the requisition list with the selected patient
					fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.replace(leftView.getId(), requisitionListFragment,"leftFragment");
					requisitionListFragment.setPatient(patient);
			    	fragmentTransaction.commitAllowingStateLoss();
				}
				else
				{
					//load report
					System.out.println("report view");
					// The report replaces the left fragment only when setRequisition returns true.
					// Otherwise the current fragment stays.
					boolean result = reportFragment.setRequisition(patient,requisition,xml);

					if(result)
					{
						fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(leftView.getId(), reportFragment,"leftFragment");
						fragmentTransaction.commitAllowingStateLoss();
					}
				}
				
			}
		}
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
	/**
	 * The selection is stored and the list is shown only when the fragment accepts the patient, so
	 * a rejected patient leaves the current selection unchanged.
	 */
	public void setPatientSelected(String p)
	{	
		if(requisitionListFragment != null)
		{
			boolean result = requisitionListFragment.setPatient(p);
			if(result)
			{
				patient = p;
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	fragmentTransaction.setCustomAnimations(R.animator.slide_in_horizontal, R.animator.slide_out_horizontal);
		    	fragmentTransaction.replace(leftView.getId(), requisitionListFragment,"leftFragment");
		    	fragmentTransaction.commitAllowingStateLoss();
			}
		}
	}
	
	public void setReportSelected(String r,String xmlName)
	{
		// These are stored before the layout check so that setupFragments can restore the report
		// after a configuration change.
		requisition = r;
		xml = xmlName;
		
		//if large screen
		if(((getResources().getConfiguration().screenLayout &
        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			//change the ad fragment
			adFragment.setRequisition(patient, r, xmlName);
		}
		else //if it's small screen
		{
			if(reportFragment != null)
			{
				boolean result = reportFragment.setRequisition(patient, r, xmlName);
				if(result)
				{
					setTitle("Report");
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.animator.slide_in_horizontal, R.animator.slide_out_horizontal);
			    	fragmentTransaction.replace(leftView.getId(), reportFragment,"leftFragment");
			    	fragmentTransaction.commitAllowingStateLoss();
				}
			}
		}
	}
	// GLOBAL ACTION BAR
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuItem item;
        // Clearing first keeps repeated calls from adding duplicate items.
        menu.clear();
        
        item = menu.add("Refresh");
        item.setIcon(android.R.drawable.ic_menu_rotate);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        
        // These items are kept in statics so onPrepareOptionsMenu can toggle them.
        addNote = menu.add("Add Note");
        
        markUnread = menu.add("Mark as Unread");
        
        emailReport = menu.add("Email Report");
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        	// Menu actions apply only while the ad fragment shows a report rather than an ad.
        	// Items are matched by title, so the strings must match the titles added in
        	// onCreateOptionsMenu exactly.
        	if(adFragment != null && !adFragment.isDisplayingAd())
        	{
        		final Patient temp = AdFragment.patient;
        		
	        	if(item.getTitle().equals("Add Note"))
	        	{
	        		
	        		Intent i = new Intent("com.pelvora.PathCare.EDIT_NOTE");
	                // Ids are built from the patient fields joined by underscores. For example,
	                // idNumber "12" and mri "34" give "12_34", and requisition number "56" then
	                // gives a note id of "12_34_56".
	                i.putExtra("patientId",temp.idNumber + "_" + temp.mri);
	                Requisition req = AdFragment.requisition;
	                i.putExtra("noteId",temp.idNumber + "_" + temp.mri + "_" + req.number);
	                startActivity(i);
	        	}
	        	else if(item.getTitle().equals("Email Patient"))
	        	{
	        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Email Patient");
				 
					// set dialog message
					alertDialogBuilder
						.setMessage("Attach selected report?")
						.setCancelable(false)
						.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								Email.sendHtmlAttachEmail(MainActivity.this, temp.email,
										"Report - " + temp.title + " " + temp.firstName + " " + temp.surname,
										"", adFragment.html);
								dialog.cancel();
							}
						  })
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
							// The patient is used as the recipient, as "Title First
							// Surname<email>", only when an address exists. Otherwise the
							// recipient is left empty.
							public void onClick(DialogInterface dialog,int id) {
								// send an email to the patient without the report attached
								if(temp.email != null && temp.email.length() > 0)
									Email.sendEmail(MainActivity.this, temp.title + " " + temp.firstName + " " + temp.surname + "<" + temp.email + ">", "", "");
								else
									Email.sendEmail(MainActivity.this, "", "", "");
								dialog.cancel();
							}
						});
				 
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
					 
						// show it
						alertDialog.show();
	        	}
	        	else if(item.getTitle().equals("Email Report"))
	        	{
	        		Email.sendHtmlAttachEmail(this, "",
							"Report - " + temp.title + " " + temp.firstName + " " + temp.surname,
							"", adFragment.html);
	        	}
	        	else if(item.getTitle().equals("After Request"))
	        	{
	        		String extra = "Patient: " + temp.title + " " + temp.firstName + " " + temp.surname;
	        		Requisition req = AdFragment.requisition;
	        		extra += "\nRequisition Number: " + req.number + "\n";
	        		Email.sendHtmlAttachEmail(MainActivity.this, "Helpdesk <helpdesk@support.example>", "Enquiry", extra, adFragment.html);
	        	}
	        	else if(item.getTitle().equals("Mark as Unread"))
	        	{
	        		Requisition r = AdFragment.requisition;
	        		r.setSpecimensUnread(this);
	        	}
	        	else
	        		return super.onOptionsItemSelected(item);
        	}
        	else
        		return super.onOptionsItemSelected(item);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// The report actions are visible only when a report is displayed. This relies on
    	// onCreateOptionsMenu having set the statics first, which the menu lifecycle does.
    	if(adFragment != null && !adFragment.isDisplayingAd())
		{
	    	addNote.setVisible(true);
	    	markUnread.setVisible(true);
	    	emailReport.setVisible(true);
		}
		else
		{	
			addNote.setVisible(false);
			markUnread.setVisible(false);
			emailReport.setVisible(false);
		}
    	return true;
    }
    
	/**
	 * Back steps through the screens: report to requisition list, requisition list to patient
	 * list. On the patient list, a first press shows the exit toast and a second press while it
	 * shows exits. In two panes with a report on the right, back returns straight to the patient
	 * list. While linking, Back on the patient list leaves link mode instead.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean handled=false;
    	switch (keyCode)
    	{
    		case KeyEvent.KEYCODE_BACK:
				{
					//get fragment currently in left view
					FragmentManager fragmentManager = getFragmentManager();
					Fragment temp = fragmentManager.findFragmentByTag("leftFragment");
					Fragment right = fragmentManager.findFragmentByTag("rightFragment");
					if(temp != null)
					{
						// The patient list is checked first so that the exit behaviour takes
						// precedence over the other branches.
						if(patientListFragment != null && temp.getClass().equals(patientListFragment.getClass()))
						{
							//while linking, leave link mode as PatientList.onBackPressed does
							if(patientListFragment.linkingPatient != null)
							{
								patientListFragment.linkingPatient = null;
								setTitle("Patients");
								getActionBar().setSubtitle(null);
							}
							//check if toast is already displayed, if it is then quit,if not then display quit msg
							else if(extMsg.getView().isShown())
								super.onKeyDown(keyCode, event);
							else
								//display msg
								extMsg.show();
						}
						else if(right != null && right.getClass().equals(adFragment.getClass()) && !adFragment.isDisplayingAd()
								&& adFragment.isVisible())
						{
							//Open patient list and reset the ad fragment
							adFragment.reset();
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					    	fragmentTransaction.setCustomAnimations(R.animator.slide_in_horizontal, R.animator.slide_out_horizontal);
					    	fragmentTransaction.replace(leftView.getId(), patientListFragment,"leftFragment");
							
							
					    	fragmentTransaction.commitAllowingStateLoss();
					    	
					    	//clear cached data
					    	Patient.selectedReq = null;
					    	requisition = null;
					    	// Clearing the selection makes a later setupFragments rebuild start
					    	// from the patient list.
					    	patient = null;
						}
						else if(temp.getClass().equals(requisitionListFragment.getClass()))
						{
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setCustomAnimations(R.animator.slide_in_horizontal, R.animator.slide_out_horizontal);
					    	fragmentTransaction.replace(leftView.getId(), patientListFragment,"leftFragment");
							
							
					    	fragmentTransaction.commitAllowingStateLoss();
					    	
					    	//clear cached data
					    	patient = null;
						}
						else if(temp.getClass().equals(reportFragment.getClass()))
						{
							FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
							fragmentTransaction.setCustomAnimations(R.animator.slide_in_horizontal, R.animator.slide_out_horizontal);
					    	fragmentTransaction.replace(leftView.getId(), requisitionListFragment,"leftFragment");
							
							
					    	fragmentTransaction.commitAllowingStateLoss();
					    	
					    	//clear cached data
					    	Patient.selectedReq = null;
					    	// Only the requisition is cleared. The patient stays, so a rebuild
					    	// shows that patient's requisition list.
					    	requisition = null;
						}
					}
					// Back is always consumed here. Exiting happens only through the explicit
					// super call on the patient list.
					handled = true;
    			}
    			break;
    	}
    	
    	if (!handled) 
    		handled = super.onKeyDown(keyCode, event);
    	return handled;
    }
}
