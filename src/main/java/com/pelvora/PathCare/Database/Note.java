/*
 * Holds a patient note, draws it as a list row and writes it to app-private storage. listViewRow
 * looks up the owning patient through Database by patientId to label the row. show hands patientId
 * and noteId to the note-editing screen through an intent action. save stamps the edit time,
 * refreshes the patient's note list and stores the fields as an XML properties file.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

public class Note extends ListItem {

	public String patientId = "";
	public String noteId = "";
	public String title = "";
	public String text = "";
	
	/**
	 * Used only by save to refresh that patient's note list; row rendering looks the patient up by
	 * patientId instead.
	 */
	public Patient patient = null;
	
	/**
	 * Absolute path of the note file, set on each save call even when the write then fails.
	 */
	public String path;
	
	public Date date = new Date(); //Date of last edit
	
	public Note() {
		super();
	}
	
	@Override
	public View listViewRow(Context c) {
		RelativeLayout layout = new RelativeLayout(c);
		
		ImageView imgView = new ImageView(c);
		imgView.setId(1);
		imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(70, 70);
		lp.addRule(RelativeLayout.ALIGN_LEFT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		imgView.setLayoutParams(lp);
		
		layout.addView(imgView);
		
		TextView textLabel = new TextView(c);
		textLabel.setId(2);
		textLabel.setText(title);
		textLabel.setPadding(5, 5, 0, 2);
		textLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Medium);
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_TOP);
		lp1.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
		textLabel.setLayoutParams(lp1);
		
		layout.addView(textLabel);
		
		// A patientId with no matching patient leaves the second line as the date and time only.
		Patient patient = Database.sharedDatabase(c).patientWithId(patientId);
		
		TextView detailTextLabel = new TextView(c);
		detailTextLabel.setId(3);
		detailTextLabel.setMaxLines(1);
		detailTextLabel.setPadding(5, 0, 0, 2);
		if (patient == null)
			detailTextLabel.setText(DateFormat.getLongDateFormat(c).format(date) + " - " + DateFormat.getTimeFormat(c).format(date));
		else
			detailTextLabel.setText(patient.title + " " + patient.firstName + " " + patient.surname+ " - " + DateFormat.getLongDateFormat(c).format(date) + " - " + DateFormat.getTimeFormat(c).format(date));
		detailTextLabel.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Small);
		
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.BELOW, textLabel.getId());
		lp2.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
		detailTextLabel.setLayoutParams(lp2);
		
		layout.addView(detailTextLabel);
		
		TextView detailTextLabel2 = new TextView(c);
		detailTextLabel2.setId(4);
		detailTextLabel2.setMaxLines(1);
		detailTextLabel2.setPadding(5, 0, 0, 2);
		detailTextLabel2.setText(text);
		detailTextLabel2.setTextAppearance(c, android.R.style.TextAppearance_DeviceDefault_Small);
		
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.BELOW, detailTextLabel.getId());
		lp3.addRule(RelativeLayout.RIGHT_OF, imgView.getId());
		detailTextLabel2.setLayoutParams(lp3);
		
		layout.addView(detailTextLabel2);
		
		return layout;
	}
	
	@Override
	public void show(Context c) {
		// Only the two ids travel with the intent; the note's title and text are not passed.
		Intent intent = new Intent("com.pelvora.PathCare.EDIT_NOTE");
		intent.putExtra("patientId", this.patientId);
		intent.putExtra("noteId", this.noteId);
		c.startActivity(intent);
	}
	
	public boolean save(Context c) {
		// Stamped before the refresh below so the redrawn row shows the new edit time.
		date = new Date();
		
		if (patient != null && patient._noteListAdapter != null)
			patient._noteListAdapter.notifyDataSetChanged();
		
		boolean val = false;
		
		File notesDir = c.getDir("notes", Context.MODE_PRIVATE);
		// Example: noteId n1 is written to notes/n1.xml; saving again with the same noteId
		// replaces that file.
		File notePath = new File(notesDir, noteId + ".xml");
		path = notePath.getAbsolutePath();
		
		Properties props = new Properties();
		props.setProperty("patientId", this.patientId);
		props.setProperty("noteId", this.noteId);
		props.setProperty("title", this.title);
		props.setProperty("text", this.text);

		// Any exception while opening or writing is swallowed and save returns false; it returns
		// true only after storeToXML finishes.
		try (FileOutputStream out = new FileOutputStream(notePath)) {
			props.storeToXML(out, null);
			val = true;
		}
		catch (Exception e) {
			//Nothing
		}

		return val;
	}
	
	public String itemType() {
		return "Note";
	}
}
