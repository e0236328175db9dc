/*
 * Shows a searchable list of ICD10 codes read from a tab-separated raw resource. onCreate installs
 * an empty adapter and starts a background thread that runs loadCodes, which parses every row and
 * hands the whole list to the adapter on the UI thread. Each change to the action-bar search text
 * calls searchTextChanged, which stops any running SearchThread and starts a new one. That thread
 * filters the full adapter off the UI thread and swaps in a new adapter holding only the matches.
 * listAdapter always keeps every code, and an empty query puts it back on screen.
 */
package com.pelvora.PathCare.UI;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;

import au.com.bytecode.opencsv.CSVReader;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.ICD10Item;
import com.pelvora.PathCare.Database.ListItemListAdapter;
import com.pelvora.PathCare.R;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class ICD10List extends ListActivity {
	
	SearchView searchTextView = null;
	Thread bgThread = null;
	
	/**
	 * The only search allowed to publish results; replacing it sets the old thread's keepGoing to
	 * false so it stops early.
	 */
	SearchThread searchThread = null;
	ListItemListAdapter listAdapter = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("ICD10 Codes");
		// Must come before the list's content view is made, which setListAdapter below does.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		listAdapter = new ListItemListAdapter(this);
		setListAdapter(listAdapter);
		setProgressBarIndeterminateVisibility(true);
		
		bgThread = new Thread() {
			public void run() {
				loadCodes();
			}
		};
		bgThread.start();
	}
	
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuItem srch = menu.add("Search");
        // The search view exists only once the menu is built, so searchTextView stays null until
        // then and loadCodes checks for that.
        srch.setActionView(searchTextView = new SearchView(this));
        srch.setIcon(android.R.drawable.ic_menu_search);
		srch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        searchTextView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				searchTextChanged(newText);
				return false;
			}
		});
        
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getTitle().equals("Refresh")) {
			handled = true;
			Database.sharedDatabase(this).update();
		} else
			handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	void loadCodes() {
		try {
			final ArrayList<ICD10Item> array = new ArrayList<ICD10Item>();
			// Column 0 becomes the title and column 1 the subtitle; any exception while reading
			// ends the load with nothing added and the spinner still showing.
			CSVReader reader = new CSVReader(new InputStreamReader(getResources().openRawResource(R.raw.icd10)), '\t');
			for (String row[] : reader.readAll()) {
				ICD10Item item = new ICD10Item();
				item.title = row[0];
				item.subtitle = row[1];
				array.add(item);
			}
			reader.close();
			// Adapter and progress changes must happen on the UI thread, so the parsed list is
			// passed over in one step.
			runOnUiThread(new Runnable() { public void run() {
				setProgressBarIndeterminateVisibility(false);
				listAdapter.addAll(array);
				// A search typed while loading ran over the codes loaded so far, so run it again
				if (searchTextView != null && searchTextView.getQuery().length() > 0)
					searchTextChanged(searchTextView.getQuery().toString());
			} });
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void searchTextChanged(String newText) {
		// An empty query stops the running search, hides the spinner and shows the full,
		// unfiltered adapter again.
		if (newText.length() == 0) {
			if (searchThread != null) {
				searchThread.keepGoing = false;
				searchThread = null;
			}
			setProgressBarIndeterminateVisibility(false);
			setListAdapter(listAdapter);
		} else {
			if (searchThread != null) {
				searchThread.keepGoing = false;
				searchThread = null;
			}
			setProgressBarIndeterminateVisibility(true);
			searchThread = new SearchThread();
			searchThread.parent = this;
			searchThread.start();
		}
	}
	
	class SearchThread extends Thread {
		public boolean keepGoing = true;
		public ICD10List parent = null;
		public void run() {
			// Example: "Acute Bronch" gives the words "acute" and "bronch", and an item matches
			// only if both occur somewhere in title plus subtitle, which are joined without a
			// separator.
			String words[] = parent.searchTextView.getQuery().toString().toLowerCase(Locale.ENGLISH).split(" ");
			final ArrayList<ICD10Item> newArray = new ArrayList<ICD10Item>();
			// Reads the full adapter from this background thread while the UI keeps showing it.
			for (int i = 0; i < listAdapter.getCount(); i++) {
				ICD10Item item = (ICD10Item)listAdapter.getItem(i);
				String srchStr = item.title.toLowerCase(Locale.ENGLISH) + item.subtitle.toLowerCase();
				boolean hasAllWords = true;
				for (String word : words)
					if (srchStr.indexOf(word) == -1) {
						hasAllWords = false;
						break;
					}
				if (hasAllWords)
					newArray.add(item);
				// Checked after every row, so a superseded search stops within one item.
				if (!keepGoing)
					return;
			}
			final ListItemListAdapter li = new ListItemListAdapter(parent);
			li.addAll(newArray);
			runOnUiThread(new Runnable() { public void run() {
				// Checked again on the UI thread so that a search replaced after finishing its
				// loop cannot overwrite newer results.
				if (keepGoing) {
					parent.setProgressBarIndeterminateVisibility(false);
					parent.setListAdapter(li);
				}
			} });
		}
	}
}
