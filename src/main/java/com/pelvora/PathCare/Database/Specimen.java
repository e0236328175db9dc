/*
 * Represents one specimen report stored as an XML file in patients/<patientId>/<reqNo> of
 * app-private storage, with its read state kept in the file extension (.xmlNew unread, .xml read).
 * createOnFile writes the file and removes any earlier file for the same specimen number,
 * recording that file's message number in the msgsToDelete preference. setRead and setUnread
 * rename between the two extensions and refresh the requisition, patient and database lists.
 * type() derives a discipline code from characters of the number, and Requisition rows use that
 * code to pick icons.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class Specimen extends ListItem {
    public String number = "";
    public String patientId = "";
    public String reqNo = "";
    /**
     * Absolute path of the current file; createOnFile, setRead and setUnread reset it, since the
     * extension changes with the read state.
     */
    public String xmlPath = "";

    public Date date = null;
    public boolean unread = false;

    /**
     * Back link used only to refresh the owning lists after a read-state change; may be null.
     */
    public Requisition requisition = null;
    /**
     * Leads the file name and is what createOnFile records in msgsToDelete when a newer file
     * replaces this one.
     */
    public int msgNum = 0;

    /**
     * Codes returned by type(); -1 means no pattern matched.
     */
    public static final int Chemistry = 0;
    public static final int Endocrinology = 1;
    public static final int Pharmacology = 2;
    public static final int Haematology = 3;
    public static final int PCR = 4;
    public static final int Serology = 5;
    public static final int Microbiology = 6;
    public static final int Histology = 7;
    public static final int Cytology = 8;
    public static final int BoneMarrow = 9;

    public boolean createOnFile( Context context, String xml ) throws IOException {
        File dirPatients = context.getDir("patients", Context.MODE_PRIVATE);
        File dirPatient = new File( dirPatients, this.patientId );
        File dirReq = new File(dirPatient, this.reqNo);
        File xmlFile;
        // Colons become underscores. For example, msgNum 12 and number "AB:1" give
        // "12.AB_1.xmlNew" when unread.
        xmlFile = new File( dirReq,
                this.msgNum + "." + this.number.replaceAll(":", "_") + ((this.unread) ? ".xmlNew" : ".xml" ) );

        //Remove any earlier file for the same specimen and remember its message for deletion
        File files[] = dirReq.listFiles();
        for( File file : files ) {
            String[] tmp = file.getName().split("\\.");
            // Only names with at least three dot-separated parts (msgNum.number.extension) count.
            // The number part is compared ignoring case and ignoring the message number, so any
            // older file of the same specimen is removed, read or not.
            if( tmp.length < 3 ) continue;
            if( tmp[1].equalsIgnoreCase(number.replaceAll(":", "_")) ) {
                Intent intent = new Intent();
                intent.setAction( "com.pelvora.PathCare.REMOVE_SPECIMENWITHPATH" );
                intent.putExtra("xmlPath", file.getAbsolutePath() );
                context.sendBroadcast( intent );

                file.delete();


                ArrayList<String> saveMsgs = new ArrayList<>();
                // The list is reread and rewritten for each deleted file; splitting an empty
                // preference yields one empty entry, so the first save of message 12 stores "|12".
                for( String msg : PreferenceManager.getDefaultSharedPreferences(context).getString("msgsToDelete", "").split("\\|") )
                    saveMsgs.add(msg);

                saveMsgs.add( tmp[0] );

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                editor.putString("msgsToDelete", TextUtils.join("|", saveMsgs));
                editor.commit();
            }
        }

        FileOutputStream outputStream = new FileOutputStream( xmlFile );
        outputStream.write(xml.getBytes());
        outputStream.close();

        // Sets the file's modified time to the specimen date, which must be non-null.
        xmlFile.setLastModified(this.date.getTime());
        this.xmlPath = xmlFile.getAbsolutePath();
        return true;
    }

    public void setRead( Context context ) {
        this.setRead( context, true );
    }

    public void setRead( Context context, boolean updateList ) {
        if (!this.unread) return;

        //Rename the file from the unread to the read extension
        File dirPatients = context.getDir("patients", Context.MODE_PRIVATE);
        File dirPatient = new File( dirPatients, this.patientId );
        File dirReq = new File(dirPatient, this.reqNo);
        File currFile = new File( dirReq,
                this.msgNum + "." + this.number.replaceAll(":", "_") + ((this.unread) ? ".xmlNew" : ".xml" ) );

        // The flag flips between the two name builds because the extension is chosen from it; the
        // renameTo result is not checked, and xmlPath follows the new name either way.
        this.unread = false;
        File newFile = new File( dirReq,
                this.msgNum + "." + this.number.replaceAll(":", "_") + ((this.unread) ? ".xmlNew" : ".xml" ) );

        currFile.renameTo( newFile );

        this.xmlPath = newFile.getAbsolutePath();

        // Refreshes the specimen list, the patient's requisition list and the patient list so
        // their unread icons update; passing false skips all of this.
        if( updateList ) {
            if( this.requisition != null && this.requisition._specimenListAdapter != null ) {
                this.requisition._specimenListAdapter.notifyDataSetChanged();

                if( this.requisition.patient != null && this.requisition.patient._reqListAdapter != null ) {
                    this.requisition.patient._reqListAdapter.notifyDataSetChanged();
                }
            }

            Database.sharedDatabase(context).patientListAdapter().notifyDataSetChanged();
        }
    }

    public void setUnread( Context context ) {
        this.setUnread( context, true );
    }

    public void setUnread( Context context, boolean updateList ) {
        // Mirrors setRead, renaming from .xml to .xmlNew and refreshing the same lists.
        if( this.unread ) return;

        //Rename the file from the read to the unread extension
        File dirPatients = context.getDir("patients", Context.MODE_PRIVATE);
        File dirPatient = new File( dirPatients, this.patientId );
        File dirReq = new File(dirPatient, this.reqNo);
        File currFile = new File( dirReq,
                this.msgNum + "." + this.number.replaceAll(":", "_") + ((this.unread) ? ".xmlNew" : ".xml" ) );

        this.unread = true;
        File newFile = new File( dirReq,
                this.msgNum + "." + this.number.replaceAll(":", "_") + ((this.unread) ? ".xmlNew" : ".xml" ) );

        currFile.renameTo( newFile );

        this.xmlPath = newFile.getAbsolutePath();

        if( updateList ) {
            if( this.requisition != null && this.requisition._specimenListAdapter != null ) {
                this.requisition._specimenListAdapter.notifyDataSetChanged();

                if( this.requisition.patient != null && this.requisition.patient._reqListAdapter != null ) {
                    this.requisition.patient._reqListAdapter.notifyDataSetChanged();
                }
            }

            Database.sharedDatabase(context).patientListAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void show( Context context ) { }

    public int type() {
        // Underscores turn back into colons, so numbers taken from file names classify the same
        // way. Checks run in order: "1234:H9" has ':' at index 4 and 'H' at 5, giving Haematology,
        // while "1234H9" has 'H' at index 4, giving Histology. A number shorter than an index read
        // throws StringIndexOutOfBoundsException.
        String replaced = this.number.replaceAll("_", ":");
        if( replaced.charAt(3) == 'M' )                                                 return Microbiology;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'B' )               return Chemistry;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'E' )               return Endocrinology;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'F' )               return Pharmacology;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'H' )               return Haematology;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'P' )               return PCR;
        else if( replaced.charAt(4) == ':' && replaced.charAt(5) == 'S' )               return Serology;
        else if( replaced.charAt(4) == 'H')                                             return Histology;
        else if( replaced.charAt(4) == 'C')                                             return Cytology;
        else if( replaced.charAt(4) == 'B')                                             return BoneMarrow;
        else                                                                            return -1;
    }

    @Override
    public String itemType() {
        return "Specimen";
    }

}
