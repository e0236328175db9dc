/*
 * Describes a legend row: an image from imageResourceId beside a title, built fresh as a
 * RelativeLayout on each listViewRow call.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LegendItem extends ListItem {
	public int imageResourceId = 0;
	public String title = "";
	
	public LegendItem() {
		super();
	}
	
	@Override
	public View listViewRow(Context c) {
		RelativeLayout layout = new RelativeLayout(c);
		
		ImageView imgView = new ImageView(c);
		// Id 1 is what the title's RIGHT_OF rule refers to, keeping the text beside the image.
		imgView.setId(1);
		imgView.setImageResource(this.imageResourceId);
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// A fixed 35-pixel-wide column, centred vertically, so titles line up whatever the image's
		// own width.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(35, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		imgView.setLayoutParams(lp);
		
		layout.addView(imgView);
		
		TextView textLabel = new TextView(c);
		textLabel.setId(2);
		textLabel.setText(title);
		textLabel.setPadding(5, 2, 0, 2);
		textLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Medium);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_TOP);
		// Without RIGHT_OF the label would start at the left edge and overlap the image.
		lp1.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
		textLabel.setLayoutParams(lp1);
		
		layout.addView(textLabel);
		
		return layout;
	}
}
