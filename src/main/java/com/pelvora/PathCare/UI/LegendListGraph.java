/*
 * Keeps LegendList's screen and tracking and changes only the adapter, through the legend()
 * override, to the graph legend.
 */
package com.pelvora.PathCare.UI;

import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.ListItemListAdapter;

/**
 * Shows what the colours of the cumulative graph's points mean.
 */
public class LegendListGraph extends LegendList {
	ListItemListAdapter legend() {
		return Database.sharedDatabase(this).graphLegendListAdapter();
	}
}
