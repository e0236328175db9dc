/*
 * Walks the notes screens for one patient whose stored report makes them exist. NotesList starts
 * NoteEdit for each note, and the editor must finish on save. It checks that a new note gets its
 * own file, edits change the same Note instead of adding one, the all-patients list shows an edit
 * made while it was stopped, the emailed page escapes markup and keeps line breaks, and deleting
 * removes the file.
 */
package com.pelvora.PathCare.UI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvora.PathCare.Database.Loaded;
import com.pelvora.PathCare.Database.Note;
import com.pelvora.PathCare.Service.Reports;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NotesListTest {
    static final String ID = "8001015009087_4711";

    /**
     * Sets title and text in the fields with ids 0x03 and 0x05 and clicks the view with id 0x07 to
     * save; the editor must then be finishing.
     */
    static void edit(NoteEdit e, String title, String text) {
        ((EditText) e.findViewById(0x03)).setText(title);
        ((EditText) e.findViewById(0x05)).setText(text);
        e.findViewById(0x07).performClick();
        assertTrue(e.isFinishing());
    }

    @Test
    public void newEditSaveDeleteAndEmailNotes() throws Exception {
        Reports.store(RuntimeEnvironment.getApplication(), Reports.xml("8001015009087", "4711", "Sam", "Lee", "",
                "RQ1", "AB12:B0001", "2026-01-10", Reports.test("NA", "Sodium", "141", "135-145")), 1);
        Loaded.database();
        NotesList list = Loaded.start(new Intent("com.pelvora.PathCare.VIEW_NOTES").putExtra("patientId", ID));

        Loaded.press(list, "New");
        NoteEdit e = Loaded.start(Loaded.next());
        assertEquals("New Note", e.getTitle());
        edit(e, "Plan", "Repeat sodium");
        // Saving adds the note to the list that started the editor.
        assertEquals(1, list.getListAdapter().getCount());
        Note n = (Note) list.getListAdapter().getItem(0);
        // Each note is kept as its noteId plus .xml in the app's notes directory.
        File file = new File(RuntimeEnvironment.getApplication().getDir("notes", 0), n.noteId + ".xml");
        assertTrue(file.exists());

        shadowOf(list.getListView()).performItemClick(0);
        e = Loaded.start(Loaded.next());
        assertEquals("Edit Note", e.getTitle());
        edit(e, "Plan", "Repeat sodium in a week");
        // The edit writes into the same Note n, and the count stays 1.
        assertEquals("Repeat sodium in a week", n.text);
        assertEquals(1, list.getListAdapter().getCount());

        // all patients' notes: a note edited from there shows its new text as the list shows again
        ActivityController<NotesList> all = Robolectric.buildActivity(NotesList.class, new Intent("com.pelvora.PathCare.VIEW_NOTES")).setup();
        // Without a patientId the list spans all patients; there is still only one note.
        assertEquals(1, all.get().getListAdapter().getCount());
        shadowOf(all.get().getListView()).performItemClick(0);
        e = Loaded.start(Loaded.next());
        // The list is stopped during the edit and brought back, so it must refresh its rows on
        // return.
        all.pause().stop();
        edit(e, "Plan", "Repeat sodium in two weeks");
        all.restart().resume();
        // Lets the list lay out its rows before a child view is read; view id 4 in the row holds
        // the text.
        Loaded.frame();
        assertEquals("Repeat sodium in two weeks", ((TextView) all.get().getListView().getChildAt(0).findViewById(4)).getText());

        shadowOf(list.getListView()).performItemClick(0);
        // A title with '<' and text with a newline check the HTML email's escaping.
        edit(Loaded.start(Loaded.next()), "Na < 135", "Repeat sodium\nin two weeks");
        Loaded.press(list, "Email Notes");
        Intent send = Loaded.next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Patient Notes", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text/html", send.getType());
        // the note's text shows in the page as typed, line break and all
        String page = new String(Files.readAllBytes(Paths.get(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath())), "UTF-8");
        assertTrue(page, page.contains("<b>Na &lt; 135</b>") && page.contains("Repeat sodium<br/>in two weeks<br/>"));

        // Long press the note, Delete, confirm.
        list.getListView().getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getListAdapter().getCount());
        // Deleting also removes the note's file.
        assertFalse(file.exists());
    }
}
