package com.melderel.rondure_hump.alarm;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * One alarm as stored by AlarmProvider. The columns are read in the order of QUERY_COLUMNS.
 */
public final class Alarm implements Parcelable {

	/**
	 * The order must match the indexes 0-8 in the Cursor constructor; the "message" column is read
	 * into label.
	 */
	public static final String[] QUERY_COLUMNS = { "_id", "hour", "minutes", "daysofweek",
			"enabled", "vibrate", "message", "alert", "waketovibrate" };

	public int id;
	public boolean enabled;
	public int hour;
	public int minutes;
	public DaysOfWeek daysOfWeek;
	public boolean vibrate;
	public String label;
	public Uri alert;
	public boolean wakeToVibrate;

	public Alarm() {
		// An id of -1 marks an alarm not yet stored; a new alarm starts at the current time,
		// disabled and not repeating.
		id = -1;
		Calendar c = Calendar.getInstance();
		hour = c.get(Calendar.HOUR_OF_DAY);
		minutes = c.get(Calendar.MINUTE);
		daysOfWeek = new DaysOfWeek(0);
		label = "";
	}

	public Alarm(Cursor c) {
		id = c.getInt(0);
		hour = c.getInt(1);
		minutes = c.getInt(2);
		daysOfWeek = new DaysOfWeek(c.getInt(3));
		// Only the value 1 reads as true.
		enabled = c.getInt(4) == 1;
		vibrate = c.getInt(5) == 1;
		label = c.getString(6);
		String alertString = c.getString(7);
		// A null alert column stays null.
		alert = alertString == null ? null : Uri.parse(alertString);
		wakeToVibrate = c.getInt(8) == 1;
	}

	/**
	 * The read order must match writeToParcel field for field.
	 */
	public Alarm(Parcel p) {
		id = p.readInt();
		enabled = p.readInt() == 1;
		hour = p.readInt();
		minutes = p.readInt();
		daysOfWeek = new DaysOfWeek(p.readInt());
		vibrate = p.readInt() == 1;
		label = p.readString();
		// Uri is a framework class, so the default class loader finds it.
		alert = (Uri) p.readParcelable(null);
		wakeToVibrate = p.readInt() == 1;
	}

	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		public Alarm createFromParcel(Parcel p) {
			return new Alarm(p);
		}

		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
	};

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeInt(enabled ? 1 : 0);
		p.writeInt(hour);
		p.writeInt(minutes);
		p.writeInt(daysOfWeek.getCoded());
		p.writeInt(vibrate ? 1 : 0);
		p.writeString(label);
		p.writeParcelable(alert, flags);
		p.writeInt(wakeToVibrate ? 1 : 0);
	}

	/**
	 * Repeat days as bits: bit 0 is Monday through bit 6 Sunday. 0 means the alarm does not
	 * repeat.
	 */
	public static final class DaysOfWeek {
		private int mDays;

		public DaysOfWeek(int days) {
			mDays = days;
		}

		public int getCoded() {
			return mDays;
		}

		public boolean[] getBooleanArray() {
			// Index 0 is Monday.
			boolean[] ret = new boolean[7];
			for (int i = 0; i < 7; i++) {
				ret[i] = (mDays & (1 << i)) != 0;
			}
			return ret;
		}

		/**
		 * The set days as short names, e.g. "Mon, Wed"; "Every day" for all seven; for none,
		 * "Never" when showNever, else "".
		 */
		public String toString(Context context, boolean showNever) {
			if (mDays == 0) {
				return showNever ? "Never" : "";
			}
			// 0x7f means all seven bits are set.
			if (mDays == 0x7f) {
				return "Every day";
			}
			String[] names = new DateFormatSymbols().getShortWeekdays();
			StringBuilder ret = new StringBuilder();
			// For example, i = 0 (Monday) reads names[2] and i = 6 (Sunday) reads names[1]; slot 0
			// of the array is unused.
			for (int i = 0; i < 7; i++) {
				if ((mDays & (1 << i)) != 0) {
					if (ret.length() > 0) {
						ret.append(", ");
					}
					// Calendar counts Sunday as 1 and Monday as 2.
					ret.append(names[(i + 1) % 7 + 1]);
				}
			}
			return ret.toString();
		}

		/**
		 * Days from c's day to the next set day, 0 when c's day is set, -1 for no repeat.
		 */
		public int getNextAlarm(Calendar c) {
			if (mDays == 0) {
				return -1;
			}
			// Turns a Calendar day into a bit index: Monday 2 becomes 0, Saturday 7 becomes 5, and
			// Sunday 1 becomes 6.
			int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			int day = 0;
			// Walks forward from today and wraps past Sunday. For example, today Friday (4) with
			// only Monday set gives 3.
			while (day < 7 && (mDays & (1 << ((today + day) % 7))) == 0) {
				day++;
			}
			return day;
		}
	}
}
