/*
 * Stores alarms as rows of AlarmProvider and keeps a single AlarmManager alert aimed at the
 * enabled alarm that rings soonest. Each write path (addAlarm, setAlarm, enableAlarm, deleteAlarm)
 * ends in setNextAlert. That method rereads every row, runs calculateAlarm on each one and then
 * replaces or cancels the pending broadcast to AlarmReceiver. The id of the chosen alarm travels
 * in that broadcast's ALARM_ID extra.
 */
package com.melderel.rondure_hump.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateFormat;

import java.util.Calendar;

/**
 * Reads and writes alarms through AlarmProvider; after every change the next alert is scheduled
 * with AlarmManager.
 */
public class Alarms {
	/**
	 * Extra key under which setNextAlert puts the id of the alarm that the scheduled broadcast
	 * belongs to.
	 */
	public static final String ALARM_ID = "com.melderel.rondure_hump.intent.extra.alarm_id";

	/**
	 * Selection used with a one-element argument array that holds the id as text.
	 */
	private static final String WHERE_ID = "_id=?";

	public static Cursor getAlarmsCursor(ContentResolver contentResolver) {
		// "ASC" binds only to minutes; hour sorts ascending by the SQL default, so rows come
		// earliest time of day first. This order also decides ties in setNextAlert.
		return contentResolver.query(AlarmProvider.CONTENT_URI, Alarm.QUERY_COLUMNS, null, null,
				"hour, minutes ASC");
	}

	/**
	 * Returns null when no alarm has this id.
	 */
	public static Alarm getAlarm(ContentResolver contentResolver, int alarmId) {
		Cursor cursor = contentResolver.query(AlarmProvider.CONTENT_URI, Alarm.QUERY_COLUMNS,
				WHERE_ID, new String[] { String.valueOf(alarmId) }, null);
		Alarm alarm = null;
		// An empty cursor leaves alarm null; the cursor is closed on both paths before returning.
		if (cursor.moveToFirst()) {
			alarm = new Alarm(cursor);
		}
		cursor.close();
		return alarm;
	}

	public static int addAlarm(Context context, Alarm alarm) {
		// insert returns the new row's Uri, and parseId reads its trailing number as the id.
		long rowId = ContentUris.parseId(context.getContentResolver().insert(
				AlarmProvider.CONTENT_URI, createContentValues(alarm)));
		// The id is written back into the caller's object, so the same instance can then be passed
		// to setAlarm.
		alarm.id = (int) rowId;
		// Rescheduling after the insert lets the new row compete for the next alert.
		setNextAlert(context);
		return alarm.id;
	}

	public static void setAlarm(Context context, Alarm alarm) {
		// Every column is rewritten from the object, so a field left unset in it overwrites the
		// stored value.
		update(context, alarm.id, createContentValues(alarm));
	}

	public static void enableAlarm(Context context, int id, boolean enabled) {
		// Only the enabled column changes; the other columns keep their stored values.
		ContentValues values = new ContentValues(1);
		values.put("enabled", enabled ? 1 : 0);
		update(context, id, values);
	}

	public static void deleteAlarm(Context context, int alarmId) {
		context.getContentResolver().delete(AlarmProvider.CONTENT_URI, WHERE_ID,
				new String[] { String.valueOf(alarmId) });
		// Reschedules even when no row matched the id.
		setNextAlert(context);
	}

	private static void update(Context context, int id, ContentValues values) {
		context.getContentResolver().update(AlarmProvider.CONTENT_URI, values, WHERE_ID,
				new String[] { String.valueOf(id) });
		// Reschedules after every update, whether or not a row changed.
		setNextAlert(context);
	}

	private static ContentValues createContentValues(Alarm alarm) {
		// Booleans are stored as 1 or 0; a null alert is stored as null rather than as a string.
		ContentValues values = new ContentValues(8);
		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("daysofweek", alarm.daysOfWeek.getCoded());
		values.put("vibrate", alarm.vibrate ? 1 : 0);
		values.put("message", alarm.label);
		values.put("alert", alarm.alert == null ? null : alarm.alert.toString());
		values.put("waketovibrate", alarm.wakeToVibrate ? 1 : 0);
		return values;
	}

	/**
	 * The next time the alarm rings after now: today or the next day for a one-shot alarm, the
	 * next set day for a repeating one. Minutes past 59 roll into the hour.
	 */
	public static Calendar calculateAlarm(Alarm alarm, long now) {
		// Starts from now's date, puts the alarm's time on it and clears the seconds. Calendar is
		// lenient, so 7:65 becomes 8:05.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(now);
		c.set(Calendar.HOUR_OF_DAY, alarm.hour);
		c.set(Calendar.MINUTE, alarm.minutes);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// A time equal to now counts as past. Example: at 08:00:00 an alarm for 07:30 is already
		// past today, so it moves to 07:30 tomorrow.
		if (c.getTimeInMillis() <= now) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		// DaysOfWeek reports how many more days to move c; only a positive count is applied.
		int addDays = alarm.daysOfWeek.getNextAlarm(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_YEAR, addDays);
		}
		return c;
	}

	/**
	 * Schedules the enabled alarm that rings first; with none enabled the schedule is cancelled.
	 */
	public static void setNextAlert(Context context) {
		// One value of now is used for every row, so all candidates are compared against the same
		// moment.
		long now = System.currentTimeMillis();
		Alarm next = null;
		// Long.MAX_VALUE as the starting bound lets the first enabled alarm win. Disabled rows are
		// computed but never chosen, and on equal times the earlier row in hour order is kept.
		long nextTime = Long.MAX_VALUE;
		Cursor cursor = getAlarmsCursor(context.getContentResolver());
		while (cursor.moveToNext()) {
			Alarm alarm = new Alarm(cursor);
			long time = calculateAlarm(alarm, now).getTimeInMillis();
			if (alarm.enabled && time < nextTime) {
				next = alarm;
				nextTime = time;
			}
		}
		cursor.close();

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The target and request code 0 are the same on every call, and extras take no part in
		// PendingIntent matching, so getBroadcast returns the same PendingIntent each time.
		// FLAG_UPDATE_CURRENT swaps in the new extra, and cancel removes the earlier schedule.
		Intent intent = new Intent(context, AlarmReceiver.class);
		if (next != null) {
			intent.putExtra(ALARM_ID, next.id);
		}
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (next != null) {
			// RTC_WAKEUP fires at the wall-clock nextTime and wakes the device.
			am.set(AlarmManager.RTC_WAKEUP, nextTime, sender);
		} else {
			am.cancel(sender);
		}
	}

	public static String formatTime(Context context, Calendar c) {
		// The 24-hour form has no am/pm marker; the 12-hour form adds one after the minutes.
		String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
		return DateFormat.format(format, c).toString();
	}
}
