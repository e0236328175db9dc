/*
 * Lists the notes of one patient, picked by the patientId extra, or the notes of all patients when
 * that extra finds no patient. Tapping a row opens the note. The options menu adds a note (in the
 * patient view only) or emails every listed note as an HTML page. A long press offers Delete on
 * note rows, behind a confirmation dialog. The patient and the long-pressed row are kept in fields
 * between these callbacks, and the adapter is rebuilt on every resume and after a delete.
 */
package com.pelvora.PathCare.UI;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.Database;
import com.pelvora.PathCare.Database.Email;
import com.pelvora.PathCare.Database.ListItem;
import com.pelvora.PathCare.Database.ListItemListAdapter;
import com.pelvora.PathCare.Database.Note;
import com.pelvora.PathCare.Database.Patient;

import java.io.File;

public class NotesList extends ListActivity {
	
	/**
	 * Null means the all-notes view; the subtitle, the New menu item and the adapter choice all
	 * depend on this.
	 */
	Patient patient = null;
	/**
	 * Row under the last long press; set in onCreateContextMenu and read later by
	 * onContextItemSelected and deleteNote.
	 */
	ListItem menuItem = null;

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

    // Reload when we reappear, as the list of all notes is a copy that an edit does not refresh
    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	setTitle("Notes");
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu(this.getListView());
    	
    	patient = Database.sharedDatabase(this).patientWithId(getIntent().getStringExtra("patientId"));
    	
    	if(patient == null) {
    		setListAdapter(Database.sharedDatabase(this).createNotesListAdapter());
    	}else{
    		setListAdapter(patient.noteListAdapter(this));
    		getActionBar().setSubtitle(patient.title + " " + patient.firstName + " " + patient.surname);
    	}
    	
    }
    
    /**
     * Replaces the adapter so the list redraws after a delete or an edit.
     */
    void reload() {
    	
    	if(patient == null) {
    		
    		setListAdapter(Database.sharedDatabase(this).createNotesListAdapter());
    		
    	}else{
    		
    		setListAdapter(patient.noteListAdapter(this));
    		getActionBar().setSubtitle(patient.title + " " + patient.firstName + " " + patient.surname);
    		
    	}
    	
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
        super.onListItemClick(l, v, position, id);
        
        // Rows are cast to Note, and the note's own show method opens it.
        Note n = (Note) this.getListAdapter().getItem(position);
        
        if(n != null) {
        	n.show(this);
        }
        
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		
		if(patient != null) {
			
			MenuItem add = menu.add("New");
			add.setIcon(android.R.drawable.ic_menu_add);
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
		}
		
		menu.add("Email Notes");
		
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = true;
		
		// Menu items are matched by title, so these strings must stay identical to the ones passed
		// to menu.add.
		if(item.getTitle().equals("New")) {
			
			Intent intent = new Intent("com.pelvora.PathCare.EDIT_NOTE");
			intent.putExtra("patientId", getIntent().getStringExtra("patientId"));
			startActivity(intent);
			
		}else if(item.getTitle().equals("Email Notes")) {
			
			StringBuffer html = new StringBuffer();
			html.append("<html>");
			html.append("<body>");
			
			// Emails whatever the current adapter holds, so the all-notes view sends the notes of
			// every patient; each entry is a bold title, a patient and date line, then the body.
			for(int i = 0; i < this.getListAdapter().getCount(); i++) {
				
				Note n = (Note) this.getListAdapter().getItem(i);
				
				// Typed text is escaped for the page, and its line breaks kept as <br/>
				html.append("<b>" + TextUtils.htmlEncode(n.title) + "</b><br/>");
				
				if(n.patient == null) {
					
					// Notes without a patient get only a line made of the long date, " - ", and
					// the time, in the device's formats.
					html.append(DateFormat.getLongDateFormat(this).format(n.date) + " - " + DateFormat.getTimeFormat(this).format(n.date) + "<br/>");
					
				}else{
					
					html.append(n.patient.title + " " + n.patient.firstName + " " + n.patient.surname + " - " + DateFormat.getLongDateFormat(this).format(n.date) + " - " + DateFormat.getTimeFormat(this).format(n.date) + "<br/>");
					
				}
				
				// The text is escaped before the replace, so the <br/> tags added here stay as
				// real markup.
				html.append(TextUtils.htmlEncode(n.text).replace("\n", "<br/>") + "<br/>");
				html.append("<br/>");
				
			}
			
			html.append("</body>");
			html.append("</html>");
			
			// The built page goes out with the subject "Patient Notes"; the two other string
			// arguments are passed empty.
			Email.sendHtmlAttachEmail(this, "", "Patient Notes", "", html.toString());
			
		}else{
			
			result = super.onOptionsItemSelected(item);
			
		}
		
		return result;
		
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    	
    	menuItem = (ListItem) this.getListAdapter().getItem(info.position);
    	
    	// Only rows whose itemType is note, in any letter case, get a Delete entry; other rows
    	// show an empty menu.
    	if(menuItem.itemType().equalsIgnoreCase("note")) {
    		menu.add("Delete");
    	}
    	
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	
    	boolean result = false;
		
		// The type is checked again here because menuItem may hold any kind of ListItem.
		if(item.getTitle().equals("Delete") && menuItem.itemType().equalsIgnoreCase("note")) {
			
			result = true;
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        // Both buttons share this listener; only the positive button deletes, and
			        // Cancel just closes the dialog.
			        switch (which){
			        
			        case DialogInterface.BUTTON_POSITIVE:
			            deleteNote();
			            break;
			        
			        }
			    }
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete Note");
			builder.setMessage("Are you sure you want to delete this note?");
			builder.setPositiveButton("Delete", dialogClickListener);
			builder.setNegativeButton("Cancel", dialogClickListener);
			builder.show();
			
		}else{
			
			result = super.onContextItemSelected(item);
			
		}
		
		return result;
    	
    }
    
    /**
     * Removes the note from its patient's adapter, deletes its file at n.path and reloads the
     * list. A note with no patient is left untouched, and the boolean from File.delete is ignored,
     * so a file that fails to delete goes unreported.
     */
    void deleteNote() {
    	
    	Note n = (Note) menuItem;
    	Patient p = n.patient;
    	
    	if(p != null) {
    		
    		ListItemListAdapter la = p.noteListAdapter(this);
    		la.remove(n);
    		
    		File noteFile = new File(n.path);
    		noteFile.delete();
    		
    		reload();
    		
    	}
    	
    }
    
}
