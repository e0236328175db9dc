/*
 * Describes a list row showing a title over a single-line subtitle; listViewRow builds a fresh
 * RelativeLayout on each call and stacks two text views in it.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ICD10Item extends ListItem {
	public String title = "";
	public String subtitle = "";
	
	public ICD10Item() {
		super();
	}
	
	@Override
	public View listViewRow(Context c) {
		RelativeLayout layout = new RelativeLayout(c);
		
		TextView textLabel = new TextView(c);
		// Ids 2 and 3 let the subtitle's BELOW rule point at this label; they only need to be
		// unique inside this row.
		textLabel.setId(2);
		textLabel.setText(title);
		textLabel.setPadding(5, 2, 0, 2);
		textLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Medium);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textLabel.setLayoutParams(lp);
		
		layout.addView(textLabel);
		
		TextView detailTextLabel = new TextView(c);
		detailTextLabel.setId(3);
		// One line only, so a long subtitle is cut off rather than making the row taller.
		detailTextLabel.setMaxLines(1);
		detailTextLabel.setPadding(5, 0, 0, 2);
		detailTextLabel.setText(subtitle);
		detailTextLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Small);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the subtitle under the title, using the id set above.
		lp2.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		detailTextLabel.setLayoutParams(lp2);
		
		layout.addView(detailTextLabel);
		
		return layout;
	}
}
