/*
 * Runs as a started Android service that, on each UPDATE action, schedules itself again fifteen
 * minutes ahead and launches a single UpdateServiceThread under a partial wake lock. The thread
 * reports completion with an UPDATE_FINISHED broadcast. The service's receiver catches it, clears
 * the thread and receiver fields, stops the service and releases the lock. Any start without that
 * action just stops the service.
 */
package com.pelvora.PathCare.Service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

public class UpdateService extends Service {

	/**
	 * Non-null while a download thread runs and cleared only by the finish receiver, so a second
	 * update cannot start meanwhile.
	 */
	UpdateServiceThread updateThread = null;
	PendingIntent pendingUpdate = null;
	PowerManager.WakeLock wakeLock = null;
	BroadcastReceiver bc = null;
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		
		// Only the exact UPDATE action triggers work; a null intent, such as one redelivered for a
		// sticky restart, falls through to stopSelf.
		if (i != null && i.getAction() != null && i.getAction().equals("com.pelvora.PathCare.UPDATE")) {
			update();
		} else {
			stopSelf();
		}
		
		return START_STICKY;
	}
	
	void update() {
		//Schedule the next update after 15 minutes
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("newReportAutoDownload", true)) {
			AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancelling the previous PendingIntent keeps at most one alarm from this instance
			// pending.
			if (pendingUpdate != null) {
				alarmMgr.cancel(pendingUpdate);
			}
			Intent i2 = new Intent();
			i2.setAction("com.pelvora.PathCare.UPDATE");
			i2.setPackage(getPackageName());
			pendingUpdate = PendingIntent.getService(this, 0, i2, 0);
			alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingUpdate);
		}
		if (updateThread != null) {
			System.out.println("Already updating line 65 updateservice");
		} else {
			// With no stored password there is nothing to log in with, so no receiver, wake lock
			// or thread is created.
			if (PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").length() == 0) {
				return;
			}
			if (bc == null) {
				bc = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent i) {
						if (i.getAction().equals("com.pelvora.PathCare.UPDATE_FINISHED")) {
							updateThread = null;
							bc = null;
							unregisterReceiver(this);
							stopSelf();
							wakeLock.release();
						}
					}
				};
				IntentFilter itnFilter = new IntentFilter();
				itnFilter.addAction("com.pelvora.PathCare.UPDATE_FINISHED");
				registerReceiver(bc, itnFilter);
			}
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UpdateService");
			}
			// Acquired once per started thread and released by the receiver after the thread
			// broadcasts UPDATE_FINISHED.
			wakeLock.acquire();
			updateThread = new UpdateServiceThread();
			updateThread.setName("UpdateServiceThread");
			updateThread.context = this;
			updateThread.start();
		}
		
	}
	
}
