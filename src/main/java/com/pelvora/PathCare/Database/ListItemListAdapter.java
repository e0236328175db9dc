/*
 * Feeds ListItem objects to an Android list, letting each item draw its own row, and sorts
 * requisitions newest first by their latest specimen date.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.Comparator;
import java.util.Date;

public class ListItemListAdapter extends ArrayAdapter<ListItem> {
	Context savedContext = null;
	
	ListComparator comparator = new ListComparator();
	
	private int selectedColor;
	private int selectedIndex;
	
	public ListItemListAdapter(Context context) {
		super(context,0);
		savedContext = context;
		
		selectedColor = Color.parseColor("#1b1b1b");
		selectedIndex = -1;
	}
	
	@Override
	public void add(ListItem item) {
		super.add(item);
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem i = this.getItem(position);
		
		// A new row is built on every call from the item itself, so each ListItem subclass sets
		// its own layout.
		return i.listViewRow(savedContext);
	}
	
	public void sort() {
		super.sort(comparator);
	}
	
	/**
	 * With item1 on day 5 and item2 on day 9, date2.compareTo(date1) is positive, so the day 9
	 * requisition sorts first; any pair with a non-requisition or a null date compares equal.
	 */
	class ListComparator implements Comparator<ListItem> {
		@Override
		public int compare(ListItem item1, ListItem item2) {
			if (item1 instanceof Requisition && item2 instanceof Requisition) {
				Date date1 = ((Requisition)item1).getLatestSpecimenDate(savedContext);
				Date date2 = ((Requisition)item2).getLatestSpecimenDate(savedContext);
				
				if (date1 != null && date2 != null)
					return date2.compareTo(date1);
				else
					return 0;
			}
			else
				return 0;
		}
	}
}
