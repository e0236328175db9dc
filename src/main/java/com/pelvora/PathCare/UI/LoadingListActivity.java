/*
 * Base list screen that shows the window progress spinner whenever the shared Database reports it
 * is updating. While the screen is resumed, it listens for the app's update and load start and
 * finish broadcasts. On each one it calls sort and then refreshes the spinner. Subclasses override
 * sort to reorder their data.
 */
package com.pelvora.PathCare.UI;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.pelvora.PathCare.Database.Database;

public abstract class LoadingListActivity extends ListActivity {
	BroadcastReceiver bc = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested here, so subclasses must call super.onCreate before they set any content.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Broadcasts sent while paused are missed, so the spinner is brought up to date on every
		// resume.
		statusUpdated();
		bc = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sort();
				statusUpdated();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.pelvora.PathCare.UPDATE_STARTED");
		intentFilter.addAction("com.pelvora.PathCare.UPDATE_FINISHED");
		intentFilter.addAction("com.pelvora.PathCare.LOAD_STARTED");
		intentFilter.addAction("com.pelvora.PathCare.LOAD_FINISHED");
		registerReceiver(bc, intentFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so the receiver is only live while the screen
		// is in front.
		unregisterReceiver(bc);
		bc = null;
	}
	
	void statusUpdated() {
		setProgressBarIndeterminateVisibility(Database.sharedDatabase(this).isUpdating());
	}
	
	void sort() {}
}
