/*
 * Represents one on/off setting as a list item whose row shows the title on the left and a
 * checkbox on the right reflecting the on flag.
 */
package com.pelvora.PathCare.Database;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Setting extends ListItem {

    public String title = "";
    /**
     * Defaults to on; the checkbox takes this value when a row is built.
     */
    public boolean on = true;

    /**
     * Holds the checkbox of the most recently built row; null until listViewRow runs.
     */
    CheckBox checkBox = null;

    //Creates the view for the list view
    @Override
    public View listViewRow( Context context ) {
        RelativeLayout layout = new RelativeLayout(context);

        TextView nameLabel = new TextView(context);
        nameLabel.setId(1);
        nameLabel.setText( this.title );     //Title of the setting
        nameLabel.setPadding(5,5,5,5);
        nameLabel.setTextAppearance( context, android.R.style.TextAppearance_DeviceDefault_Medium );

        RelativeLayout.LayoutParams labelLayoutParams =  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, //Width
                ViewGroup.LayoutParams.WRAP_CONTENT  //Height
        );

        labelLayoutParams.addRule( RelativeLayout.CENTER_VERTICAL );
        labelLayoutParams.addRule( RelativeLayout.ALIGN_PARENT_LEFT );

        nameLabel.setLayoutParams(labelLayoutParams);
        layout.addView( nameLabel );

        checkBox = new CheckBox(context);
        checkBox.setId( 2 );
        checkBox.setChecked( on );
        // Not clickable or focusable, so touches reach the list row and the box only displays the
        // state.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);

        RelativeLayout.LayoutParams checkBoxParams =  new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, //Width
                ViewGroup.LayoutParams.WRAP_CONTENT //Height
        );

        checkBoxParams.addRule( RelativeLayout.CENTER_VERTICAL );
        checkBoxParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );

        checkBox.setLayoutParams(checkBoxParams);
        layout.addView( checkBox );

        return layout;
    }

    @Override
    public String itemType() {
        return "Setting";
    }

}
