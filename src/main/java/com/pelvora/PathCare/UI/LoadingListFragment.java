/*
 * Fragment counterpart of LoadingListActivity: while resumed it listens for the app's update and
 * load broadcasts, calls sort, and sets the host activity's progress spinner from the Database
 * updating flag. It never requests the progress window feature itself, so the host activity must
 * do that.
 */
package com.pelvora.PathCare.UI;

import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.pelvora.PathCare.Database.Database;

public abstract class LoadingListFragment extends ListFragment {
	BroadcastReceiver bc = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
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
		// Registered on the host activity and removed from it again in onPause.
		getActivity().registerReceiver(bc, intentFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(bc);
		bc = null;
	}
	
	void statusUpdated() {
		// Runs only while the fragment is attached, because it is called from onResume and from a
		// receiver that lives until onPause.
		getActivity().setProgressBarIndeterminateVisibility(Database.sharedDatabase(getActivity()).isUpdating());
	}
	
	void sort() {}
}
