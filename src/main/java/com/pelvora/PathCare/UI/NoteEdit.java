/*
 * Lets the user write a new note or change an existing one for the patient named by the patientId
 * extra, with an optional noteId extra selecting the note. onCreate looks up the patient and the
 * note, titles the screen by whether a note was found, and fills a title field and a body field
 * from it. save writes the fields back, first creating and registering a Note when none existed,
 * then persists it and closes the screen. The patient and note fields carry this state from
 * onCreate to save.
 */
package com.pelvora.PathCare.UI;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Note;
import com.pelvora.PathCare.Database.Patient;

public class NoteEdit extends Activity {

	Patient patient = null;
	Note note = null;
	EditText title = null;
	EditText text = null;
	String noteId = "";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		patient = Database.sharedDatabase(this).patientWithId(getIntent().getStringExtra("patientId"));
		
		if(patient != null) {
			
			noteId = getIntent().getStringExtra("noteId");
			note = patient.noteWithId(this, noteId);
			
			if(note == null) {
				setTitle("New Note");
			}else{
				setTitle("Edit Note");
			}
			
		}else{
			
			// finish() only schedules the close, so onCreate still goes on to build the views
			// below.
			finish();
			
		}
		
		ScrollView sv = new ScrollView(this);
		RelativeLayout layout = new RelativeLayout(this);
		sv.addView(layout);
		setContentView(sv);
		
		// Note title
		title = new EditText(this);
		title.setId(0x03);
		title.setSingleLine();
		// The Next action moves focus from the single-line title to the body field.
		title.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		title.setText(note == null ? "" : note.title);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp1.addRule(RelativeLayout.ALIGN_TOP);
		lp1.addRule(RelativeLayout.ALIGN_LEFT);
		title.setLayoutParams(lp1);
		layout.addView(title);
		
		// Text
		text = new EditText(this);
		text.setId(0x05);
		// A minimum height of 150 pixels plus top gravity gives the body a writing area whose text
		// starts at the top rather than the centre.
		text.setMinimumHeight(150);
		text.setGravity(Gravity.TOP);
		text.setText(note == null ? "" : note.text);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.BELOW, title.getId());
		lp2.addRule(RelativeLayout.ALIGN_LEFT);
		text.setLayoutParams(lp2);
		layout.addView(text);
		
		// Save button
		Button btn = new Button(this);
		btn.setId(0x07);
		btn.setText("Save");
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.addRule(RelativeLayout.BELOW, text.getId());
		lp3.addRule(RelativeLayout.ALIGN_LEFT);
		btn.setLayoutParams(lp3);
		layout.addView(btn);
		
	}

    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
	
	public void save() {
		
		// A new note gets a freshly generated id unless the intent carried a noteId that matched
		// no stored note, in which case that id is reused; a null or empty noteId always leads to
		// a generated id.
		if(this.note == null) {
			
			this.note = new Note();
			Note n = this.note;
			n.patientId = getIntent().getStringExtra("patientId");
			n.patient = Database.sharedDatabase(this).patientWithId(n.patientId);
			
			if(this.noteId == null || this.noteId.length() == 0) {
				n.noteId = Database.sharedDatabase(this).generateNewNoteId();
			}else{
				n.noteId = this.noteId;
			}
			
			n.title = this.title.getText().toString();
			n.text = this.text.getText().toString();
			
			// Adds the new note to the patient's note list adapter so lists drawn from that
			// adapter include it.
			this.patient.noteListAdapter(this).add(n);
			
		}
		
		this.note.title = this.title.getText().toString();
		this.note.text = this.text.getText().toString();
		// New and existing notes are both persisted through Note.save, and the screen closes right
		// after.
		this.note.save(this);
		
		finish();
		
	}
	
}
