/*
 * Restarts the app's alarm handling through BugMe.handleAlarm when the receiver is triggered, such
 * as after boot.
 */
package com.zallalix.bugme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Restart the alarm chain after boot
		BugMe.handleAlarm(context, false);
	}
}
