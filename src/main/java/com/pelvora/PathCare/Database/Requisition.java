/*
 * Models one pathology requisition of a patient. It holds a lazily built adapter of Specimen
 * items, draws the requisition's list row, and creates its folder under the app-private patients
 * directory. The specimen adapter is shared state: unread(), specimenWithNumber() and
 * setSpecimensUnread() use it only if it already exists, while listViewRow(), show() and
 * getLatestSpecimenDate() create it on demand through specimenListAdapter(). Showing a requisition
 * sorts its specimens by date and marks each one read, which renames its file. It then passes the
 * resulting file list as an XML string either to the shared Database or to ReportView.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvora.PathCare.R;
import com.pelvora.PathCare.UI.MainActivity;
import com.pelvora.PathCare.UI.ReportView;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class Requisition extends ListItem {
    /**
     * Used as the row title and as the name of the requisition's folder inside the patient's
     * folder; patientId names that patient folder.
     */
    public String number = "";
    public String patientId = "";
    public String reportXml = "";

    /**
     * Null until specimenListAdapter() first runs; Specimen.setRead and setUnread also reach into
     * it to refresh the list.
     */
    ListItemListAdapter _specimenListAdapter = null;
    public Patient patient = null;

    //Creates the view for the list view
    @Override
    public View listViewRow( Context context ) {
        RelativeLayout layout = new RelativeLayout(context);

        //Create the report "new" icon
        ImageView newIcon = new ImageView(context);
        // Fixed ids 1, 2 and 3 for the icon and the two labels let the RelativeLayout rules refer
        // to them; specimen icons continue from id 4.
        newIcon.setId(1);
        // With no unread specimen the image view stays empty but still takes its 35x35 slot, so
        // the labels keep the same indent.
        if (this.unread()) newIcon.setImageResource(R.drawable.newicon);
        newIcon.setScaleType( ImageView.ScaleType.CENTER );

        RelativeLayout.LayoutParams newIconLayoutParams = new RelativeLayout.LayoutParams( 35, 35 );
        newIconLayoutParams.addRule( RelativeLayout.ALIGN_LEFT );
        newIconLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
        newIcon.setLayoutParams( newIconLayoutParams );
        layout.addView( newIcon );


        //report number
        TextView headLabel = new TextView(context);
        headLabel.setId(2);
        headLabel.setText( this.number );     //Number of requisition
        headLabel.setPadding(5,5,0,0);
        headLabel.setTextAppearance( context, android.R.style.TextAppearance_DeviceDefault_Medium );

        RelativeLayout.LayoutParams labelLayoutParams =  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //Width
                ViewGroup.LayoutParams.WRAP_CONTENT ); //Height

        labelLayoutParams.addRule( RelativeLayout.ALIGN_TOP );
        labelLayoutParams.addRule( RelativeLayout.RIGHT_OF, newIcon.getId() );

        headLabel.setLayoutParams( labelLayoutParams );
        layout.addView( headLabel );


        //Find latest specimen date
        Date latestSpecimenDate = new Date(0);
        for( int i = 0; i < specimenListAdapter(context).getCount(); i++ ) {
            Specimen spec = (Specimen)specimenListAdapter(context).getItem(i);
            if( spec.date.after(latestSpecimenDate) )
                latestSpecimenDate = spec.date;
        }

        TextView detailLabel = new TextView(context);
        detailLabel.setId(3);
        detailLabel.setMaxLines(2);
        detailLabel.setPadding(5,0,0,5);
        detailLabel.setText( specimenListAdapter( context ).getCount() + " specimens, latest: "
                + DateFormat.getLongDateFormat( context ).format( latestSpecimenDate ) + " - "
                + DateFormat.getTimeFormat( context ).format( latestSpecimenDate ) );
        detailLabel.setTextAppearance( context, android.R.style.TextAppearance_DeviceDefault_Small );

        RelativeLayout.LayoutParams detailLabelLayoutParams =  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //Width
                ViewGroup.LayoutParams.WRAP_CONTENT ); //Height

        detailLabelLayoutParams.addRule( RelativeLayout.BELOW, headLabel.getId() );
        detailLabelLayoutParams.addRule( RelativeLayout.RIGHT_OF, newIcon.getId() );

        detailLabel.setLayoutParams( detailLabelLayoutParams );
        layout.addView( detailLabel );

        // Zero means no specimen icon has been placed yet. Icons chain right to left: the first
        // sits at the parent's right edge and each next one is LEFT_OF the previous. With three
        // specimens the ids are 4, 5 and 6; 5 sits left of 4 and 6 left of 5.
        int prevViewId = 0;

        for( int i = 0; i < specimenListAdapter(context).getCount(); i++ ) {
            Specimen spec = (Specimen)specimenListAdapter(context).getItem(i);

            ImageView specIcon = new ImageView(context);
            specIcon.setId( (prevViewId == 0) ? 4 : prevViewId + 1 );

            // A type() of -1 matches none of these, leaving an empty 30x30 placeholder in the
            // chain.
            if( spec.type() == Specimen.Chemistry )      specIcon.setImageResource(R.drawable.chemistry);
            if( spec.type() == Specimen.Endocrinology )  specIcon.setImageResource(R.drawable.endochrinology);
            if( spec.type() == Specimen.Pharmacology )   specIcon.setImageResource(R.drawable.pharmacology);
            if( spec.type() == Specimen.Haematology )    specIcon.setImageResource(R.drawable.haematology);
            if( spec.type() == Specimen.PCR )            specIcon.setImageResource(R.drawable.pcr);
            if( spec.type() == Specimen.Serology )       specIcon.setImageResource(R.drawable.serology);
            if( spec.type() == Specimen.Microbiology )   specIcon.setImageResource(R.drawable.microbiology);
            if( spec.type() == Specimen.Histology )      specIcon.setImageResource(R.drawable.histology);
            if( spec.type() == Specimen.Cytology )       specIcon.setImageResource(R.drawable.cytology);
            if( spec.type() == Specimen.BoneMarrow )     specIcon.setImageResource(R.drawable.bonemarrow);

            specIcon.setScaleType( ImageView.ScaleType.CENTER_INSIDE );

            RelativeLayout.LayoutParams specIconLayoutParams = new RelativeLayout.LayoutParams( 30, 30 );
            if( prevViewId == 0 ) specIconLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
            else                  specIconLayoutParams.addRule( RelativeLayout.LEFT_OF, prevViewId );
            specIconLayoutParams.addRule( RelativeLayout.ALIGN_TOP );
            specIcon.setLayoutParams( specIconLayoutParams );

            layout.addView( specIcon );

            prevViewId = specIcon.getId();
        }

        return layout;
    }

    /**
     * Reads only an already built adapter, so a requisition whose specimens were never loaded
     * reports false; it reports true as soon as one specimen has its unread flag set.
     */
    public boolean unread() {
        if( this._specimenListAdapter != null ) {
            for (int i = 0; i < this._specimenListAdapter.getCount(); i++) {
                Specimen spec = (Specimen) this._specimenListAdapter.getItem(i);
                if( spec.unread ) return true;
            }
        }
        return false;
    }

    //Creates the directory for the requisition on the device, in the patients folder
    public boolean createOnFile( Context context ) {
        //Create the requisition directory (only if not already existing)
        File dirPatients = context.getDir("patients", Context.MODE_PRIVATE);
        // The path is patients/<patientId>/<number> in app-private storage, and mkdirs also
        // creates the patient folder if needed.
        File dirPatient = new File( dirPatients, this.patientId );
        File dirReq = new File( dirPatient, this.number );

        // Returns true whenever the folder did not exist, regardless of what mkdirs reports; an
        // existing folder gives false.
        if( !dirReq.exists() ) {
            dirReq.mkdirs();
            return true;
        }
        return false;
    }

    public ListItemListAdapter specimenListAdapter( Context context ) {
        // The context matters only on the first call, which creates and caches the adapter; later
        // calls return that same instance whatever context is passed.
        if( _specimenListAdapter != null ) return _specimenListAdapter;
        else {
            _specimenListAdapter = new ListItemListAdapter( context );
            return _specimenListAdapter;
        }
    }

    @Override
    public void show( Context context ) {
        // Building the XML marks every specimen read, so showing a requisition clears its unread
        // state. Its patient is selected first, as a search result on the patient list has none.
        // Outside MainActivity (PatientList, RequisitionList) the older one-screen ReportView shows it.
        if( context instanceof MainActivity ) {
            Database.sharedDatabase( context ).patientSelected( this.patientId );
            Database.sharedDatabase( context ).requisitionSelected( this.getReportXml( context ), this.number );
        }
        else context.startActivity( new Intent( context, ReportView.class ).putExtra( "patientId", this.patientId )
                .putExtra( "reqNo", this.number ).putExtra( "reportXml", this.getReportXml( context ) ) );
    }

    private String getReportXml( Context context ) {
        // Sorts the shared adapter in place, earliest specimen first, so the visible specimen list
        // is reordered too; a specimen with a null date makes compareTo throw.
        this.specimenListAdapter( context ).sort(new Comparator<ListItem>() {
            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                return ((Specimen)lhs).date.compareTo( ((Specimen)rhs).date );
            }
        });

        String xml = "<files>";

        for( int i = 0; i < this.specimenListAdapter( context ).getCount(); i++ ) {
            Specimen spec = (Specimen)this.specimenListAdapter( context ).getItem(i);
            // setRead must run before xmlPath is read, because it renames an unread .xmlNew file
            // to .xml and updates xmlPath; the XML therefore lists the renamed .xml paths.
            spec.setRead(context);
            xml += "<file path='" + spec.xmlPath + "'/> ";
        }

        return xml + "</files>";
    }

    @Override
    public String itemType() {
        return "Requisition";
    }

    public Specimen specimenWithNumber( String number ) {
        // Matches case-insensitively and returns the first hit; a null or empty number, or an
        // adapter not yet built, gives null without creating the adapter.
        if( number == null || number.length() == 0 || _specimenListAdapter == null )
            return null;

        for( int i = 0; i < _specimenListAdapter.getCount(); i++ ) {
            Specimen spec = (Specimen)_specimenListAdapter.getItem(i);
            if( number.equalsIgnoreCase(spec.number) ) return spec;
        }

        return null;
    }

    public Date getLatestSpecimenDate( Context context ) {
        // Returns null when there are no specimens; otherwise the sort below also reorders the
        // shared adapter, earliest first.
        if( this.specimenListAdapter(context).getCount() == 0 ) return null;

        //Sort specimens by date, earliest first, so the latest one is last
        this.specimenListAdapter(context).sort(new Comparator<ListItem>() {
            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                return ((Specimen)lhs).date.compareTo( ((Specimen)rhs).date );
            }
        });

        Specimen specimen = (Specimen)this.specimenListAdapter(context).getItem(this.specimenListAdapter(context).getCount() - 1);
        return specimen.date;
    }

    public void setSpecimensUnread( Context context ) {
        // Each setUnread renames one file and refreshes the lists itself, so n specimens cause n
        // rounds of notifications; specimens already unread return early inside setUnread.
        if( _specimenListAdapter != null ) {
            for( int i = 0; i < _specimenListAdapter.getCount(); i++ ) {
                ( (Specimen)_specimenListAdapter.getItem(i) ).setUnread( context );
            }
        }
    }

}
