/*
 * Builds a screen titled for deleting by date range that holds one date picker, placed in a
 * relative layout inside a scroll view so it can scroll on short screens.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class DeleteByDateRangePopup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("Delete by Date Range");
		
		ScrollView scrollView = new ScrollView(this);
		
		RelativeLayout layout = new RelativeLayout(this);
		
		scrollView.addView(layout);
		
		setContentView(scrollView);
		
		DatePicker datePicker = new DatePicker(this);
		datePicker.setId(1);
		
		// The picker fills the layout's width and takes only the height it needs.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_LEFT);
		params.addRule(RelativeLayout.ALIGN_TOP);
		
		datePicker.setLayoutParams(params);
		
		layout.addView(datePicker);
		
		
	}
	
	
	
}
