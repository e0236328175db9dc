package com.pelvora.PathCare.Database;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base for every row in the app's lists. Subclasses override listViewRow, show and itemType.
 */
public class ListItem {
	public ListItem() {
		super();
	}
	
	/**
	 * The default row is an empty layout, so an item that doesn't override this draws nothing.
	 */
	public View listViewRow(Context c) {
		//To be overridden for each object
		RelativeLayout layout = new RelativeLayout(c);
		
		return layout;
	}
	
	public void show(Context c) {
		//To be overridden
	}
	
	/**
	 * The base type name. Subclasses return their own.
	 */
	public String itemType() {
		return "unknown";
	}
}
