/*
 * Handles the scheduled broadcast that carries an alarm id. If the alarm no longer exists, it only
 * reschedules. Otherwise the same alert intent serves both the notification's tap and the
 * immediate launch, and the alarm is sent as a parcel to the ringing service. The last step either
 * turns off a non-repeating alarm or schedules the next alert.
 */
package com.melderel.rondure_hump.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melderel.rondure_hump.R;

/**
 * Fires at an alarm's time: posts its notification, starts the ringing service and opens the
 * alert screen, then schedules the next alert. A one-shot alarm is turned off once it rang.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public static final String ALARM_INTENT_EXTRA = "com.melderel.rondure_hump.intent.extra.alarm";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing id extra gives -1.
		Alarm alarm = Alarms.getAlarm(context.getContentResolver(),
				intent.getIntExtra(Alarms.ALARM_ID, -1));
		if (alarm == null) {
			Alarms.setNextAlert(context);
			return;
		}

		Intent alert = new Intent(context, AlarmAlertFullScreen.class);
		alert.putExtra(ALARM_INTENT_EXTRA, alarm);
		// The flags let a receiver start an activity outside any task and keep the launch from
		// counting as user action.
		alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

		// Both the request code and the notification id are alarm.id. Each alarm therefore has its
		// own tap intent, and a repeat ring replaces that alarm's earlier notification.
		Notification n = new Notification.Builder(context)
				.setSmallIcon(R.drawable.timer1)
				.setContentTitle(Alarms.formatTime(context, Alarms.calculateAlarm(alarm, System.currentTimeMillis())))
				.setContentText(alarm.label)
				.setContentIntent(PendingIntent.getActivity(context, alarm.id, alert,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setOngoing(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(alarm.id, n);

		Intent playAlarm = new Intent("com.melderel.rondure_hump.ALARM_ALERT");
		// setPackage limits the service start to this app's own handler of the action.
		playAlarm.setPackage(context.getPackageName());
		playAlarm.putExtra(ALARM_INTENT_EXTRA, alarm);
		context.startService(playAlarm);

		context.startActivity(alert);

		if (alarm.daysOfWeek.getCoded() == 0) {
			Alarms.enableAlarm(context, alarm.id, false);
		} else {
			Alarms.setNextAlert(context);
		}
	}
}
