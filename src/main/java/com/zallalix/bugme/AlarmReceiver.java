/*
 * Handles an alarm broadcast by holding a wake lock for a fixed time and then handing the alarm to
 * BugMe.handleAlarm. The "popup" preference, which defaults to true, picks the lock: a full lock
 * that wakes the screen for 10 seconds, or a partial CPU lock for 2 seconds.
 */
package com.zallalix.bugme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;

public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";
	
	
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
				
		PowerManager pm = (PowerManager)aContext.getSystemService(Context.POWER_SERVICE);

		WakeLock wl = null;
		
		int timeLimit = 2000;
		
		int wakeLockOptions = PowerManager.PARTIAL_WAKE_LOCK;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aContext);
		boolean force_popup = prefs.getBoolean("popup", true);
		
		boolean wasScreenOn = false;
		// Screen state is read before the lock is taken, because a full lock with
		// ACQUIRE_CAUSES_WAKEUP turns the screen on. handleAlarm receives true when the screen was
		// off.
		wasScreenOn = pm.isScreenOn();
		
		if (force_popup)
		{
			EPLog.i(TAG, "Popup set, using full wakelock");
			wakeLockOptions =  (PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE);
			timeLimit = 10000;			
		}
		else 
		{
			EPLog.i(TAG, "Popup not, using partial wakelock");
		}
			
		wl = pm.newWakeLock(wakeLockOptions, TAG);
		// The timed acquire releases the lock by itself after timeLimit milliseconds, so no
		// release call follows.
		wl.acquire(timeLimit);
		
		BugMe.handleAlarm(aContext, !wasScreenOn);		
		
	}
}
