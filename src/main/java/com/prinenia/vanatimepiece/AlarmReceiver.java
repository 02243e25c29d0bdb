package com.prinenia.vanatimepiece;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

/**
 * This is the broadcast receiver that will listen for the alarms set in the AlarmManager.
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	/*
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Resources res = context.getResources();
		
		// Make sure we got the right alarm parameters
		int type = intent.getIntExtra(VanaAlarm.ALARM_TYPE, -1);
		
		long start = intent.getLongExtra(VanaAlarm.ALARM_START, 0);
		
		// When these extras are absent, plain and vibrate default to true, so the notification
		// uses the system defaults.
		boolean plain = intent.getBooleanExtra(VanaAlarm.ALARM_DEFAULT, true);
		String ringtone = intent.getStringExtra(VanaAlarm.ALARM_RINGTONE);
		boolean vibrate = intent.getBooleanExtra(VanaAlarm.ALARM_VIBRATE, true);
		
		// A missing type falls back to -1 and a missing start to 0, so a broadcast lacking either
		// extra is dropped before the database is opened.
		if (type < 0 || start == 0) {
			return;
		}
		
		// Open the database and grab the alarm for this broadcast.
		DatabaseAdapter mDB = new DatabaseAdapter(context);
		mDB.open();
		
		VanaAlarm alarm = VanaAlarm.getAlarm(mDB, type, start);
		// Cancel the alarm to clean up the alarm table with it.
		alarm.cancel(context, mDB);
		
		// Great to go, get the notification manager to create the notification with.
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.putExtra("note", alarm.getNote());
		
		Notification notification = new Notification(R.drawable.ic_notification, 
													 res.getString(R.string.notification_title),
													 System.currentTimeMillis());
		// The uid's low 32 bits are the hour and the type lies above them; moving the type down to
		// bit 24 gives each alarm its own int, so each notification keeps its own PendingIntent
		// and note.
		int id = (int) alarm.getUid() ^ type << 24;
		PendingIntent cIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		StringBuilder sb = new StringBuilder(res.getString(R.string.notification_message));
		sb.append(res.getString(alarm.getNameResource()));
		sb.append(":").append(alarm.getNote());
		
		if (!plain) {
			if (ringtone != null) {
				notification.sound = Uri.parse(ringtone);
			} else {
				// With DEFAULT_SOUND left unset, a null sound means the notification is silent.
				notification.sound = null;
			}
			
			if (vibrate) {
				// The pattern is a 0 ms delay, 500 ms on, 1000 ms off, then 2000 ms on.
				notification.vibrate = new long[] {0, 500, 1000, 2000};
			} else {
				// A single 1 ms pulse, so vibration is practically off.
				notification.vibrate = new long[] {0, 1};
			}
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		} else {
			notification.defaults = Notification.DEFAULT_ALL;
		}
		
		// Set the content of the notification and let it clear itself once tapped.
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, context.getString(R.string.app_name));
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, sb);
		notification.contentIntent = cIntent;
		// This assignment replaces any flags set earlier. FLAG_AUTO_CANCEL removes the
		// notification when it is tapped.
		notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		
		// Fire it off!
		mNM.notify(id, notification);
		
		// This is reached only on the path that opened the database; the early return above never
		// opens it.
		mDB.close();
	}	
}
