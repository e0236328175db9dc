/*
 * Shows three on/off preferences in a list and flips the matching stored boolean when a row is
 * tapped. onCreate builds one Setting per preference from the default shared preferences. Each
 * preference counts as on when it has never been stored. onListItemClick identifies a row's
 * preference by comparing its title text, so the titles set in onCreate and the strings tested on
 * click must stay identical. Switching auto download also schedules or cancels a one-shot alarm
 * for the update service.
 */
package com.pelvora.PathCare.UI;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.pelvora.PathCare.Database.ListItemListAdapter;
import com.pelvora.PathCare.Database.Setting;
import com.pelvora.PathCare.R;

public class SettingsView extends ListActivity {
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
		setContentView(R.layout.settings_view);
		setTitle("Settings");
                
        // Shown when the package lookup throws, so the version label is always filled.
        String version = "1.0.0";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
                
        TextView tv = (TextView)findViewById(R.id.version);
        tv.setText("Version: "+version);
                
		ListItemListAdapter la = new ListItemListAdapter(this);
		setListAdapter(la);
                
		// Row order here is the list order, but a tap is matched to its preference by title rather
		// than by position.
		Setting s = new Setting();
		s.title = "Auto Download New Reports";
		s.on = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newReportAutoDownload", true);
		la.add(s);
                
		s = new Setting();
        s.title = "New Report - Sound";
        s.on = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newReportAlertSound", true);
        la.add(s);
        
        s = new Setting();
        s.title = "Cumulative - Oldest First";
        s.on = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumulativeOldestFirst", true);
        la.add(s);
	}
        
    protected void onListItemClick (ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
                
        Setting s = (Setting)getListAdapter().getItem(position);
        // Each branch reads the stored value and writes its inverse with commit, so the new value
        // is on disk before the list redraws. It then copies the value into the tapped Setting and
        // notifies the adapter so the row shows the new state.
        if (s.title.equalsIgnoreCase("New Report - Sound")) {
            // toggle our settings
            boolean soundEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newReportAlertSound", true);
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("newReportAlertSound", !soundEnabled);
            e.commit();
            s.on = !soundEnabled;
            ListItemListAdapter la = (ListItemListAdapter)getListAdapter();
            la.notifyDataSetChanged();
        } else if (s.title.equalsIgnoreCase("Auto Download New Reports")) {
            // Same inversion as the other branches: a stored or absent true becomes false, and a
            // stored false becomes true.
            boolean autoDownload = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newReportAutoDownload", true);
            if (!autoDownload)
                autoDownload = true;
            else
                autoDownload = false;
                        
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("newReportAutoDownload", autoDownload);
            e.commit();
            s.on = autoDownload;
            ListItemListAdapter la = (ListItemListAdapter)getListAdapter();
            la.notifyDataSetChanged();
            
            // Both branches build an identical intent and PendingIntent (same action, package,
            // request code 0, no flags), so the one built here matches the one scheduled earlier
            // and AlarmManager.cancel removes it.
            if (!autoDownload) {
                // cancel the scheduled update
                Intent i = new Intent();
                i.setAction("com.pelvora.PathCare.UPDATE");
                i.setPackage(getPackageName());
                PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
                        
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                am.cancel(pi);
            } else {
                // schedule an update in five minutes
                Intent i = new Intent();
                i.setAction("com.pelvora.PathCare.UPDATE");
                i.setPackage(getPackageName());
                PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
                        
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                // 1000*60*5 = 300000 ms, so the update fires five minutes after auto download is
                // switched on. RTC_WAKEUP wakes the device for it, and set arms a single alarm;
                // this screen schedules no repeat.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+(1000*60*5), pi);
                        
            }
        } else if (s.title.equalsIgnoreCase("Cumulative - Oldest First")) {
            // Uses the same default of true as onCreate, so a never-stored preference first
            // toggles to false.
            boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("cumulativeOldestFirst", true);
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
            e.putBoolean("cumulativeOldestFirst", !enabled);
            e.commit();
            s.on = !enabled;
            ListItemListAdapter la = (ListItemListAdapter)getListAdapter();
            la.notifyDataSetChanged();
        }
    }
}
