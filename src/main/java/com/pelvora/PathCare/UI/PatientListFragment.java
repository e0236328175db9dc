/*
 * Shows the patient list behind two action-bar tabs, All and New, with a search box in the options
 * menu, and hides the list behind a cover view that shows login state until the stored password is
 * verified. Login state comes from the SharedPreferences keys "password" and "verifiedPassword"
 * and from app-wide broadcasts handled by a receiver that exists between onResume and onPause.
 * List changes go through refreshList, which picks the search, All or New adapter from the shared
 * Database and then reapplies the scroll position kept in the static index and top fields. The
 * context menu and the options menu are matched on item titles and drive patient linking, deletion
 * of one patient, and deletion of reports in a date range. Both deletion paths append message
 * numbers to the pipe-separated "msgsToDelete" preference and remove files under the private
 * "patients" directory.
 */
package com.pelvora.PathCare.UI;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.ListItemListAdapter;
import com.pelvora.PathCare.Database.Patient;
import com.pelvora.PathCare.Database.Requisition;
import com.pelvora.PathCare.Database.Specimen;
import com.pelvora.PathCare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class PatientListFragment extends LoadingListFragment {
	/**
	 * Created afresh in each onCreateOptionsMenu; while it is still null, refreshList ignores
	 * search and uses the tab.
	 */
	SearchView searchTextView = null;
	/**
	 * Patient whose context menu was opened last; Link, Unlink and Delete in onContextItemSelected
	 * act on it.
	 */
	Patient menuPatient = null;
	/**
	 * Non-null while in link mode: the next patient tapped in the list is linked to this one
	 * instead of being opened.
	 */
	Patient linkingPatient = null;
	/**
	 * Static so the broadcast receiver and onOptionsItemSelected can retitle the Login/Logout
	 * item; set in onCreateOptionsMenu.
	 */
	public static MenuItem logout = null;
    /**
     * Specimens gathered by selectedEndDate, held across the confirmation dialog until
     * beginDeleting consumes them.
     */
    ArrayList<Specimen> toBeDeleted = null;
    ProgressDialog deletingDialog = null;
    TabHost tabHost = null;
    RelativeLayout cover = null;
    BroadcastReceiver lbc = null;
    
    /**
     * True only while onAttach adds the tabs, so tab listeners fired during setup neither write
     * the TAB preference nor refresh the list.
     */
    static boolean attach = false;
    
    /**
     * Scroll position (first visible row and its pixel offset), kept static so it survives this
     * fragment being recreated.
     */
    static int index = 0;
    static int top = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for the platform to call onCreateOptionsMenu and onOptionsItemSelected on this
        // fragment.
        setHasOptionsMenu(true);
        
        getActivity().setTitle("Patients");
        getActivity().getActionBar().setSubtitle(null);

        // An empty stored password means no login has been saved, so the login screen is opened.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("password", "").length() == 0){
            //Not logged in
            Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
            startActivity(intent);
        }
        else{
            System.out.println("We r here");
            //Logged in - refresh things
            Database.sharedDatabase(getActivity()).update();
            Database.sharedDatabase(getActivity()).refresh();
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);

    	attach = true;
    	
    	// TAB 0 means All and 1 means New; New is the default when nothing is stored.
    	final int selected = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("TAB", 1); 
    	
    	getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        
    	// Tabs stay on the action bar after onDetach, so they are created only on the first attach
    	// to avoid duplicates.
    	if (getActivity().getActionBar().getTabCount() == 0) {
    		ActionBar.Tab tab = getActivity().getActionBar().newTab();
    		tab.setText("All");
    		
    		tab.setTabListener(new ActionBar.TabListener() {
				
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					try {
						if (attach == false) {
							// selected is the value read in the onAttach call that created this
							// listener; when it is not 0, the saved scroll position is reset to
							// the top.
							if (selected != 0) {
								index = 0;
								top = 0;
							}
							
							// Committed before refreshList, which reads TAB to choose between the
							// All and New adapters.
							PreferenceManager.getDefaultSharedPreferences(MainActivity.main).edit().putInt("TAB", 0).commit(); 
							refreshList();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
    		
    		// Adding the first tab selects it and fires onTabSelected, which does nothing here
    		// because attach is still true.
    		getActivity().getActionBar().addTab(tab);

    		ActionBar.Tab tab2 = getActivity().getActionBar().newTab();
    		tab2.setText("New");
    		tab2.setTabListener(new ActionBar.TabListener() {
				
				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
				
				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					try {
						if (attach == false) {
							if (selected != 0) {
								index = 0;
								top = 0;
							}
							
							PreferenceManager.getDefaultSharedPreferences(MainActivity.main).edit().putInt("TAB", 1).commit(); 
							refreshList();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				
				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
			});
    		getActivity().getActionBar().addTab(tab2);

    		// Writes the value back so that a missing TAB entry is stored as the default 1.
    		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("TAB", selected).commit();
    	}

    	
    	// Cleared before the selection below, so any listener it fires runs normally.
    	attach = false;

    	// Tab positions match TAB values: position 0 is All and position 1 is New.
    	activity.getActionBar().setSelectedNavigationItem(selected);
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    	

    	// Puts the action bar back in standard mode so the tabs are hidden from the screen that
    	// follows.
    	getActivity().getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.fragment_patient, container, false);

    	// Kept as a field because onViewCreated and the broadcast receiver switch between this
    	// cover and the list.
    	cover = (RelativeLayout)view.findViewById(R.id.cover);
    	
        return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
 
    	ListView listView = this.getListView();

    	// Three start states: a verified password shows the list; no password shows a Login
    	// button; a stored but unverified password shows the Logging In spinner.
    	if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("verifiedPassword", false)){
    		listView.setVisibility(View.VISIBLE);
    		cover.setVisibility(View.GONE);
    	}
    	else if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("password", "").length() == 0) {
    		listView.setVisibility(View.GONE);
    		TextView info = (TextView)cover.findViewById(R.id.infoText);
    		info.setVisibility(View.INVISIBLE);
    		cover.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			Button login = (Button)cover.findViewById(R.id.login);
			login.setText("Login");
			login.setVisibility(View.VISIBLE);
			login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
			        startActivity(intent);
				}
			});
			
    		cover.setVisibility(View.VISIBLE);
    	}
    	else {
    		listView.setVisibility(View.GONE);
    		
    		TextView info = (TextView)cover.findViewById(R.id.infoText);
    		info.setText("Logging In");
    		info.setVisibility(View.VISIBLE);
    		
    		cover.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			cover.findViewById(R.id.login).setVisibility(View.INVISIBLE);
			
    		
    		cover.setVisibility(View.VISIBLE);
    	}
    	
    	listView.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.left_background));
        // Starts with the All adapter; refreshList in onResume then swaps in the adapter for the
        // saved tab or the search.
        listView.setAdapter(Database.sharedDatabase(this.getActivity()).patientListAdapter());
 
        // A long-press on a row then calls onCreateContextMenu.
        registerForContextMenu(listView);
        
        loadListPos();
    }
    
    private void loadListPos() {
        try {
        	// Exceptions are swallowed, for example getListView() throwing when the content view
        	// does not exist yet.
        	this.getListView().setSelectionFromTop(index, top);
            Log.e("listpos", "loading " + index + " :" + top);
        }
        catch (Exception ex) {
        }
    }
    
    private void saveListPos() {
        try {
	        index = this.getListView().getFirstVisiblePosition();
	        View v = this.getListView().getChildAt(0);
	        // top is the first row's offset from the list's top padding. With index 12 and that
	        // row 30px above the padding, top is -30, and setSelectionFromTop(12, -30) restores
	        // the same partly scrolled view. With no rows, getChildAt(0) is null and top falls
	        // back to 0.
	        top = (v == null) ? 0 : v.getTop() - this.getListView().getPaddingTop();
	        
	        Log.e("listpos", "index " + index + " top" + top);
        }
        catch (Exception ex) {
        }
    }
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics session tracking follows this fragment's start and stop and is reported against
	  // the host activity.
	  EasyTracker.getInstance().activityStart(this.getActivity());
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance().activityStop(this.getActivity());
	}
    
    void showAll() {
    	// If the All adapter is already attached, it is only notified, so the ListView keeps its
    	// state; otherwise it is set and then notified.
    	ListItemListAdapter temp = Database.sharedDatabase(getActivity()).patientListAdapter();
    	if (temp.equals(this.getListAdapter())) {
    		temp.notifyDataSetChanged();
    	}
    	else {
    		this.setListAdapter(temp);
    	}
    	
    	temp.notifyDataSetChanged();
    }
    
    void showNew() {
    	// The adapter is replaced only when Database returns a different one from the one showing.
    	ListItemListAdapter temp = Database.sharedDatabase(getActivity()).createNewListAdapter();
    	if (!temp.equals(this.getListAdapter())) {
    		this.setListAdapter(temp);
    	}
    	
    	((ListItemListAdapter)this.getListAdapter()).notifyDataSetChanged();
    }
    
    @Override
    void statusUpdated() {
    	// After the superclass handling, the list is rebuilt so it reflects the new status.
    	super.statusUpdated();
    	this.refreshList();
    }
    
    void refreshList() {
    	// A non-empty search query overrides the tab: the search adapter is set whatever TAB
    	// holds.
    	if(searchTextView != null && searchTextView.getQuery().length() > 0) {
    		this.setListAdapter(Database.sharedDatabase(getActivity()).createSearchListAdapter(searchTextView.getQuery().toString()));
    	}
    	else {
    		// Only 0 selects All; any other value, including the default 1, shows New.
    		if (PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getInt("TAB", 1) == 0) {
    			this.showAll();
    			
    			Log.e("Refeshing", "ALL");
    		}
    		else {
    			this.showNew();
    			
    			Log.e("Refeshing", "NEW");
    		}
    	}
    	
    	// Each refresh reapplies the stored scroll position, so a change of adapter keeps the
    	// place unless a tab switch reset index and top.
    	loadListPos();
    }
    
    @Override
    public void onDestroy() {
        // Database listeners are torn down only when the host activity, started with
        // ACTION_MAIN, is finishing (not when MainActivity replaces this fragment).
        if(getActivity().isFinishing() && getActivity().getIntent().getAction().equals(Intent.ACTION_MAIN)){
            Database.sharedDatabase(getActivity()).destroyListeners();
        }
        super.onDestroy();
    }
    
    /**
     * The argument is unused; refreshList reads the query from searchTextView itself.
     */
    public void searchTextChanged(String str) {
    	refreshList();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// The action-bar spinner mirrors whether Database reports an update in progress.
    	this.getActivity().setProgressBarIndeterminateVisibility(Database.sharedDatabase(getActivity()).isUpdating());
    	((NotificationManager)this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    	// Rebuilt on each resume so changes made on other screens show up on return.
    	refreshList();
    	
    	// A new receiver is made on each resume and unregistered in onPause, so one is registered
    	// while the fragment is resumed.
    	lbc = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each action puts the cover into one of the states also set in onViewCreated and
				// retitles the Login/Logout item through the static logout field.
				if(intent.getAction().equals("com.pelvora.PathCare.PASSWORD_ERROR")){
					getListView().setVisibility(View.GONE);
					cover.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					TextView info = (TextView)cover.findViewById(R.id.infoText);
					info.setText("Error Logging in");
					info.setVisibility(View.VISIBLE);
					Button login = (Button)cover.findViewById(R.id.login);
					login.setText("Login");
					login.setVisibility(View.VISIBLE);
					login.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
					        Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
					        startActivity(intent);
						}
					});
					
					cover.setVisibility(View.VISIBLE);
					
					logout.setTitle("Login");
				}
				else if(intent.getAction().equals("com.pelvora.PathCare.PASSWORD_VERIFIED")){
					getListView().setVisibility(View.VISIBLE);
					cover.setVisibility(View.GONE);
					
					logout.setTitle("Logout");
				}
				else if(intent.getAction().equals("com.pelvora.PathCare.LOGGED_OUT")){
					getListView().setVisibility(View.GONE);
					cover.setVisibility(View.VISIBLE);
					logout.setTitle("Login");
					
					TextView info = (TextView)cover.findViewById(R.id.infoText);
					info.setVisibility(View.INVISIBLE);
					cover.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					Button login = (Button)cover.findViewById(R.id.login);
					login.setText("Login");
					login.setVisibility(View.VISIBLE);
					login.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
					        Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
					        startActivity(intent);
						}
					});
				}
				else if(intent.getAction().equals("com.pelvora.PathCare.LOGGING_IN")){
					getListView().setVisibility(View.GONE);
					System.out.println("Logging in");
					TextView info = (TextView)cover.findViewById(R.id.infoText);
					info.setText("Logging In");
					info.setVisibility(View.VISIBLE);
					cover.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
					cover.findViewById(R.id.login).setVisibility(View.INVISIBLE);
					cover.setVisibility(View.VISIBLE);
				}
				else if (intent.getAction().equals("com.pelvora.PathCare.OTHER_ERROR")) {
					// A connection error covers the list only when the password has never been
					// verified; a verified user keeps seeing the list.
					if(!PreferenceManager.getDefaultSharedPreferences(PatientListFragment.this.getActivity()).getBoolean("verifiedPassword", false)) {
						getListView().setVisibility(View.GONE);
						cover.setVisibility(View.VISIBLE);
						TextView info = (TextView)cover.findViewById(R.id.infoText);
						info.setText("Error connecting to server");
						info.setVisibility(View.VISIBLE);
			    		cover.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
						// Made final so the Retry listener can reach them; Retry calls update and
						// switches the cover back to the Logging In look without waiting for a
						// broadcast.
						final Button login = (Button)cover.findViewById(R.id.login);
						final TextView infoF = info;
						login.setText("Retry");
						login.setVisibility(View.VISIBLE);
						login.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
						        Database.sharedDatabase(getActivity()).update();
						        login.setVisibility(View.INVISIBLE);
						        infoF.setText("Logging In");
						        cover.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
							}
						});
					}
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvora.PathCare.PASSWORD_ERROR");
		intentFilter.addAction("com.pelvora.PathCare.PASSWORD_VERIFIED");
		intentFilter.addAction("com.pelvora.PathCare.LOGGED_OUT");
		intentFilter.addAction("com.pelvora.PathCare.LOGGING_IN");
		intentFilter.addAction("com.pelvora.PathCare.OTHER_ERROR");
		// Registered on the host activity, so only broadcasts sent while this fragment is resumed
		// reach it.
		getActivity().registerReceiver((lbc), intentFilter);
    	
        // If the cover is up for a stored but unverified password, a LOGGING_IN broadcast is sent,
        // which the receiver just registered handles by redrawing the Logging In state.
        if(cover.getVisibility() == View.VISIBLE && 
        		PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("password", "").length() > 0 &&
        		!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("verifiedPassword", false)){
        	Intent intent = new Intent();
            intent.setAction("com.pelvora.PathCare.LOGGING_IN");
            getActivity().sendBroadcast(intent);
        }
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Pairs with the registration in onResume.
    	getActivity().unregisterReceiver(lbc);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
    	// Saved before the tap is handled, so returning from the opened item restores this scroll
    	// position.
    	saveListPos();
    	
    	// The adapter may be the search, All or New one; rows are ListItems, and itemType tells
    	// patients apart from other items.
    	ListItem i = ((ListItem)this.getListAdapter().getItem(position));
        if(i != null){
        	// Outside link mode, the item opens its own screen through show().
        	if (this.linkingPatient == null) {
        		i.show(getActivity());
        	}
        	else if (!i.itemType().equalsIgnoreCase("patient")) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Unable to Link");
                builder.setMessage("The item you've selected isn't a patient. You can only link patients together."); 
                builder.setPositiveButton("Dismiss", null);
                builder.show();	
        	}
        	else if (i == this.linkingPatient) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Unable to Link");
                builder.setMessage("You've selected the source patient. Please select a different patient."); 
                builder.setPositiveButton("Dismiss", null);
                builder.show();
        	}
        	else {
        		Patient linkTo = (Patient)i;
        		
        		// After linking, link mode ends, the title and subtitle set by Link are cleared,
        		// and the list is rebuilt.
        		Database.sharedDatabase(this.getActivity()).linkPatients(this.linkingPatient, linkTo);
        		this.linkingPatient = null;
        		
        		getActivity().setTitle("Patients");
                getActivity().getActionBar().setSubtitle(null);
                
                searchTextChanged(this.searchTextView.getQuery().toString());
        	}
        }
    }
    
   
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) { 
    	super.onCreateOptionsMenu(menu, inflater);
    	
    	MenuItem srch = menu.add("Search");
    	// The new SearchView is stored in searchTextView, which refreshList reads for its query.
    	srch.setActionView(searchTextView = new SearchView(this.getActivity()));
    	srch.setIcon(android.R.drawable.ic_menu_search);
    	srch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	
    	searchTextView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
					// Returning false leaves submit to the SearchView default; filtering already
					// happens as the text changes.
					return false; 
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Every keystroke rebuilds the list with the search adapter, or with the tab's
				// adapter once the query is cleared.
				searchTextChanged(newText);
				return false;
			}
		});
    	
    	// Titled from verifiedPassword; onOptionsItemSelected matches Login and Logout by this
    	// title.
    	logout = menu.add(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("verifiedPassword", false) ? "Logout":"Login");
    	// Items carry no ids: onOptionsItemSelected finds each one by its exact title, so a
    	// renamed title must be changed in both places.
    	menu.add("Email PathCare");
    	menu.add("Patient Notes");
    	menu.add("Mark all as read");

        SubMenu sortBy = menu.addSubMenu("Sort By");
        sortBy.add("Date");
        sortBy.add("Name");
        sortBy.add("Unread Status");
        sortBy.add("Linked Status");
        
        menu.add("Settings");
        SubMenu feedback = menu.addSubMenu("Feedback");
        feedback.add("Rate");
        feedback.add("Feedback & Suggestions"); 
        feedback.add("Tell a friend");
         
    	menu.add("ICD10 Codes");
    	menu.add("Change Password");
    	menu.add("Delete by Date Range");
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
    	// A verified user is logged out; otherwise only the login screen opens. This branch does
    	// not return early and ends in the super call at the bottom.
    	if((item.getTitle().equals("Logout")) || (item.getTitle().equals("Login"))){
    		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("verifiedPassword", false)){
    			SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
    			// Clearing both keys puts onViewCreated and the menu title into the logged-out
    			// state, and the LOGGED_OUT broadcast redraws the cover now.
    			e.putString("password", "");
    			e.putBoolean("verifiedPassword", false);
    			e.commit();
    			
    			Intent intent = new Intent();
    	        intent.setAction("com.pelvora.PathCare.LOGGED_OUT");
    	        getActivity().sendBroadcast(intent);
    	        
    	    	intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
    	        startActivity(intent);
    	        
    	        logout.setTitle("Login");
    		}
    		else{
    			Intent intent = new Intent("com.pelvora.PathCare.ASK_LOGIN_INFO");
    	        startActivity(intent);
    		}
    	}
    	else if (item.getTitle().equals("Refresh")) {
    		//Refresh patients
    		Database.sharedDatabase(getActivity()).update();
    		return true;
    	}
    	else if (item.getTitle().equals("Email PathCare")) {
    		Email.sendEmail(getActivity(), "Helpdesk <helpdesk@mail.example>", "Enquiry", "");
    		return true;
    	}    	
    	else if (item.getTitle().equals("Patient Notes")) {

		  	  Intent intent = new Intent("com.pelvora.PathCare.VIEW_NOTES");
		  	  startActivity(intent);	
    		return true;
    	}  	
    	else if (item.getTitle().equals("Mark all as read")) {
    		// Refreshed at once so the visible rows update their read state.
    		Database.sharedDatabase(getActivity()).markAllAsRead();
    		refreshList();
    		return true;
    	}
    	else if (item.getTitle().equals("Date")) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            
            // sortMode values: 0 date, 1 name, 2 unread status, 3 linked status; each branch
            // commits its value before calling Database.sort() and rebuilding the list.
            e.putInt("sortMode", 0);
            e.commit();
            
            Database.sharedDatabase(getActivity()).sort();
    		refreshList();
    		return true;
    	}
    	else if (item.getTitle().equals("Name")) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            
            e.putInt("sortMode", 1);
            e.commit();
            
            Database.sharedDatabase(getActivity()).sort();
    		refreshList();
    		return true;
    	}
    	else if (item.getTitle().equals("Unread Status")) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            
            e.putInt("sortMode", 2);
            e.commit();
            
            Database.sharedDatabase(getActivity()).sort();
    		refreshList();
    		return true;
    	}
    	else if (item.getTitle().equals("Linked Status")) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            
            e.putInt("sortMode", 3);
            e.commit();
            
            Database.sharedDatabase(getActivity()).sort();
    		refreshList();
    		return true;
    	}
    	else if (item.getTitle().equals("Rate")) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Unable to Rate");
            builder.setMessage("The rating option will only work once the app's on the Play Store.");
            builder.setPositiveButton("Dismiss", null);
            builder.show();	
    		return true;
    	}
    	else if (item.getTitle().equals("Tell a friend")) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Unable to get link");
            builder.setMessage("The tell a friend option will only work once the app's on the Play Store.");
            builder.setPositiveButton("Dismiss", null);
            builder.show();	
            return true;
    	}
    	
    	else if (item.getTitle().equals("Feedback & Suggestions")) {
    		Email.sendEmail(getActivity(), "Feedback <feedback@mail.example>", "PathCare for Android - Feedback and Suggestions", "");
    		return true;
    	}	
    	
    	else if (item.getTitle().equals("Settings")) {
		  	  Intent intent = new Intent("com.pelvora.PathCare.VIEW_SETTINGS");
		  	  startActivity(intent);	
    		return true;
    	}    	
    	else if (item.getTitle().equals("ICD10 Codes")) {
		  	  Intent intent = new Intent("com.pelvora.PathCare.VIEW_ICD10");
		  	  startActivity(intent);	
    		return true;
    	}    	
    	else if (item.getTitle().equals("Change Password")) {
		  	  Intent intent = new Intent("com.pelvora.PathCare.ASK_CHANGE_PASSWORD");
		  	  startActivity(intent);	
    		return true;
    	}    	
    	else if (item.getTitle().equals("Delete by Date Range")) {
    		
    		// Two chained pickers: this one gives the start date, and its listener opens the
    		// end-date picker through selectedStartDate.
    		DatePickerDialog dp = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
				 
				@Override
				public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
					
					//Selected start 
					Date sd = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
				    // The picker's monthOfYear is 0-based, as GregorianCalendar expects, so it
				    // passes through unchanged; the Date is local midnight of the chosen day.
				    selectedStartDate(sd);
					
				}
			}, 2012, 9, 2);
    		dp.setTitle("Select start date");
    		dp.show();
    		return true;
    	}    	
    	
    	return super.onOptionsItemSelected(item);
    }
    
    void selectedStartDate(final Date startDate) {
    	
    	// Compares local midnight of the chosen day with now, so today passes because its midnight
    	// has already gone by, and any later day is refused.
    	if (startDate.getTime() > System.currentTimeMillis()) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Invalid Date");
            builder.setMessage("The date you selected is in the future. Please select a date in the past."); 
            builder.setPositiveButton("Dismiss", null);
            builder.show();	
    	} else {
    	//selected end date
		DatePickerDialog dp = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			 
			@Override
			public void onDateSet(DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
				
				// This date is not checked against now; the order of the two dates is settled in
				// selectedEndDate.
				Date endDate = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
				
				selectedEndDate(startDate, endDate);
			}
		}, 2012, 9, 2);
		dp.setTitle("Select end date");
		dp.show();
    	}
    }
    
    void selectedEndDate(Date startDate, Date endDate) {
    	//selected date range
    	if (startDate.compareTo(endDate) > 0) {
    		// A start later than the end is swapped, so choosing day 5 and then day 3 gives the
    		// range from day 3 to day 5.
    		Date temp = endDate;
    		endDate = startDate;
    		startDate = temp;
    	}
    	// The end day counts in full: the range ends at the start of the next day
    	GregorianCalendar end = new GregorianCalendar();
    	end.setTime(endDate);
    	// With end day 5, endDate becomes midnight of day 6, and the test below keeps start <=
    	// date < endDate.
    	end.add(GregorianCalendar.DATE, 1);
    	endDate = end.getTime();
    	
        // Rebuilt on each call; it holds the matches until Delete in the confirmation dialog calls
        // beginDeleting.
        toBeDeleted = new ArrayList<Specimen>();
        
    	// Walks every patient in the All adapter, each patient's requisitions and each
    	// requisition's specimens.
    	for (int i = 0; i < Database.sharedDatabase(getActivity()).patientListAdapter().getCount(); i++) {
    		Patient p = (Patient)Database.sharedDatabase(getActivity()).patientListAdapter().getItem(i);
    		
    		for (int x = 0; x < p.requisitionListAdapter(getActivity()).getCount(); x++) {
    			Requisition r = (Requisition)p.requisitionListAdapter(getActivity()).getItem(x);
    			
    			for (int y = 0; y < r.specimenListAdapter(getActivity()).getCount(); y++) {
    				Specimen s = (Specimen)r.specimenListAdapter(getActivity()).getItem(y);
    				
    				// The range runs from the start of the first day to the end of the last day.
    				if ((s.date.compareTo(startDate) >= 0) && (s.date.compareTo(endDate) < 0)) {
    					toBeDeleted.add(s);
    				}
    			}
    		}
    	}
    	
    	// With no matches, only an info dialog appears and nothing is deleted.
    	if (toBeDeleted.size() == 0) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("No Reports");
            builder.setMessage("There are no reports to delete between the selected dates."); 
            builder.setPositiveButton("Dismiss", null);
            builder.show();
    	}
    	else {
	    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    	    @Override
	    	    public void onClick(DialogInterface dialog, int which) {
	    	        // Only the Delete button acts; Cancel uses the same listener and falls through
	    	        // the switch.
	    	        switch (which){
	    	        case DialogInterface.BUTTON_POSITIVE:
	    	        	beginDeleting();
	    	            break;
	
	    	        }
	    	    }
	    	};
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle("Delete " + toBeDeleted.size() +  " Reports");
	        builder.setMessage("Are you sure you want to delete " + toBeDeleted.size() + " reports?");
	        builder.setPositiveButton("Delete", dialogClickListener);
	        builder.setNegativeButton("Cancel", dialogClickListener);
	        builder.show();	
    	}
    	
    }
    
    void beginDeleting() {
		deletingDialog = new ProgressDialog(getActivity());
		deletingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		deletingDialog.setMessage("Deleting reports...");
		deletingDialog.setCancelable(false);
		// Progress steps once per specimen, up to the number of specimens in toBeDeleted.
		deletingDialog.setMax(toBeDeleted.size());
        
		ArrayList<String> msgIds = new ArrayList<String>();

    	// msgsToDelete is a pipe-separated list; split takes a regex, hence the escaped pipe. An
    	// empty stored value splits into one empty entry, which is kept and written back.
    	for (String msgId: PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("msgsToDelete", "").split("\\|")) {
        	msgIds.add(msgId);
        }
    	
		for (int i = 0; i < toBeDeleted.size(); i++) {
			deletingDialog.setProgress(i);
			
			Specimen s = toBeDeleted.get(i);
			// Each specimen's message number joins the pending list before its data is removed.
			msgIds.add("" + s.msgNum);
			
			File f = new File(s.xmlPath);
			f.delete();
			
			// The specimen is removed first so the count checks below see the requisition and
			// patient after this deletion.
			s.requisition.specimenListAdapter(getActivity()).remove(s);

			// An emptied requisition loses its directory patients/<patientId>/<reqNo> and its
			// entry in the patient's requisition list.
			if (s.requisition.specimenListAdapter(getActivity()).getCount() == 0) {
				File patientsDir = getActivity().getDir("patients", Context.MODE_PRIVATE);
				File patientDir = new File(patientsDir, s.requisition.patientId);
				File reqDir = new File(patientDir, s.reqNo);

				DeleteRecursive(reqDir);

				s.requisition.patient.requisitionListAdapter(getActivity()).remove(s.requisition);
			}

			// A patient left with no requisitions loses its directory patients/<idNumber>_<mri>
			// and its row in the All adapter.
			if (s.requisition.patient.requisitionListAdapter(getActivity()).getCount() == 0) {
				File patientsDir = getActivity().getDir("patients", Context.MODE_PRIVATE);
				File patientDir = new File(patientsDir, s.requisition.patient.idNumber + "_" + s.requisition.patient.mri);
				
				DeleteRecursive(patientDir);
				Database.sharedDatabase(getActivity()).patientListAdapter().remove(s.requisition.patient);
			}
		}
		
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		// Written once after the loop, with the new numbers joined by pipes after the earlier
		// ones.
		e.putString("msgsToDelete", TextUtils.join("|", msgIds));
		e.commit();
		
		// Rebuilds the list so removed patients and reports disappear.
		refreshList();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
    	// In link mode no menu is built, so a long-press cannot start a second link.
    	if (this.linkingPatient != null) return;
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	ListItem i = ((ListItem)this.getListAdapter().getItem(info.position));
    	
    	// Only patient rows get a menu; menuPatient remembers the row for onContextItemSelected.
    	if(i.itemType().equalsIgnoreCase("patient")){
    		Patient p = (Patient)i;
            menuPatient = p;
            
    		menu.add("Link");
    		
    		// Unlink is offered only when the patient has linked patients.
    		if (p.linkedPatients.size() > 0) {
    			menu.add("Unlink");
    		}
    		
    		MenuItem cumulative = menu.add("View Cumulative");
    		
            Intent intent = new Intent("com.pelvora.PathCare.VIEW_CUMULATIVE");
            // The extra uses the same idNumber_mri key as the patient's directory name.
            intent.putExtra("patientId", p.idNumber + "_" + p.mri);

            // Items that carry an intent are started by onContextItemSelected.
            cumulative.setIntent(intent);
    		
            MenuItem notes = menu.add("Patient Notes");
            
            Intent intent2 = new Intent("com.pelvora.PathCare.VIEW_NOTES");
            intent2.putExtra("patientId", p.idNumber + "_" + p.mri);

            notes.setIntent(intent2);
            
    		menu.add("Delete");
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Enters link mode: onListItemClick treats the next row tapped as the link target.
        if(item.getTitle().equals("Link")){
            this.linkingPatient = this.menuPatient;
            
    		getActivity().setTitle("Link Patient To");
            getActivity().getActionBar().setSubtitle(linkingPatient.title + " " + linkingPatient.firstName + " " + linkingPatient.surname);
            
            // The help dialog appears only the first time; the flag is then stored as 1.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("hasShownLinkMessage", 0) == 0) {
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setTitle("Linking Patients");
	            builder.setMessage("Select the patient to you want to link to. To cancel, press the back button."); 
	            builder.setPositiveButton("Dismiss", null);
	            builder.show();
	            
	            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
	            e.putInt("hasShownLinkMessage", 1);
	            e.commit();
            }
            
            return true;
        }
        else if(item.getTitle().equals("Unlink")){
        	// The list is then rebuilt through searchTextChanged, which keeps any search query in
        	// force.
        	Database.sharedDatabase(getActivity()).unlinkPatient(this.menuPatient);
        	searchTextChanged(this.searchTextView.getQuery().toString());
        	
        	return true;
        }
        else if (item.getTitle().equals("Delete")) {
           DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    	    @Override
    	    public void onClick(DialogInterface dialog, int which) {
    	        switch (which){
    	        case DialogInterface.BUTTON_POSITIVE:
    	        	// Deletion runs only after the user confirms.
    	        	deletePatient();
    	            break;
    	        }
    	    }
    	};
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Delete Patient");
        builder.setMessage("Are you sure you want to delete this patient and all their data?");
        builder.setPositiveButton("Delete", dialogClickListener);
        builder.setNegativeButton("Cancel", dialogClickListener);
        builder.show();	
    	
        return true;
        }
        else if (item.getIntent() != null) {
            // The platform's own start of an item's intent runs from a non-activity context and fails.
            startActivity(item.getIntent());
            return true;
        }
        
        return super.onContextItemSelected(item);
    }
    
    /**
     * Children are deleted before their directory because File.delete removes only empty
     * directories; a path that does not exist makes delete return false and nothing else happens.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        fileOrDirectory.delete();
    }
    
    /**
     * The ids of all the patient's specimens are recorded in "msgsToDelete" before the patient's
     * directory (and each linked patient's) and list entry are removed. The database then updates.
     */
    void deletePatient(){
    	
    	// Logs the deletion with the patient's mri before anything is removed.
    	Database.log("Delete Patient", menuPatient.mri, "", "");
    	
    	ArrayList<String> msgIds = new ArrayList<String>();

    	// Same pipe-separated read as in beginDeleting: earlier entries are kept and new ones are
    	// appended.
    	for (String msgId: PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("msgsToDelete", "").split("\\|")) {
        	msgIds.add(msgId);
        }
    	
    	// Every specimen of every requisition of this patient adds its message number; the
    	// specimens of linked patients are not walked.
    	for (int x = 0; x < menuPatient.requisitionListAdapter(getActivity()).getCount(); x++) {
			Requisition r = (Requisition)menuPatient.requisitionListAdapter(getActivity()).getItem(x);
			
			for (int i = 0; i < r.specimenListAdapter(getActivity()).getCount(); i++) {
				Specimen s = (Specimen)r.specimenListAdapter(getActivity()).getItem(i);
    			msgIds.add("" + s.msgNum);
			}
    	}
    	
    	SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		e.putString("msgsToDelete", TextUtils.join("|", msgIds));
		e.commit();
    		
    	File patientsDir = getActivity().getDir("patients", Context.MODE_PRIVATE);
		File patientDir = new File(patientsDir, menuPatient.idNumber + "_" + menuPatient.mri);
		
		DeleteRecursive(patientDir);
		// Linked patients' directories are removed too, but only menuPatient is taken out of the
		// patient list.
		for (Patient linked : menuPatient.linkedPatients)
			DeleteRecursive(new File(patientsDir, linked.idNumber + "_" + linked.mri));
    	
    	Database.sharedDatabase(getActivity()).patientListAdapter().remove(menuPatient);
    	Database.sharedDatabase(getActivity()).update();
    }
}
