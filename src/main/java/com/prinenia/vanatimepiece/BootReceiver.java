package com.prinenia.vanatimepiece;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Iterator;
import java.util.List;

/**
 * Simple intent that runs (once the user reboots) and will check to see if any alarms are set in the alarm manager.
 *
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Access the list of alarms and activate each one that is still in the future.
		DatabaseAdapter mDB = new DatabaseAdapter(context);
		mDB.open();
		
		List<VanaAlarm> alarms = VanaAlarm.getAllAlarms(mDB);
		long now = System.currentTimeMillis();
		
		// Iterate through the list of alarms and let them start (or remove them)
		for (Iterator<VanaAlarm> i = alarms.iterator(); i.hasNext();) {
			VanaAlarm alarm = i.next();
			
			// Scheduled alarms do not survive a reboot, so future ones are registered again. Past
			// ones are deleted rather than fired late.
			if (alarm.isStillTime(now)) {
				alarm.restart(context);
			} else {
				alarm.remove(mDB);
			}
		}
		
		mDB.close();
	}
}
