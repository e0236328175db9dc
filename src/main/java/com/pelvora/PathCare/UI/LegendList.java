/*
 * Lists the shared Database's legend rows and reports the screen's start and stop to EasyTracker.
 * The adapter comes from legend(), which onCreate calls once; subclasses override it to show
 * another legend.
 */
package com.pelvora.PathCare.UI;

import android.app.ListActivity;
import android.os.Bundle;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.ListItemListAdapter;

/**
 * Shows what each specimen type's icon means.
 */
public class LegendList extends ListActivity {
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
		setListAdapter(legend());
	}

	/**
	 * This is the override point for subclasses; it is called only from onCreate.
	 */
	ListItemListAdapter legend() {
		return Database.sharedDatabase(this).legendListAdapter();
	}
}
