/*
 * Wraps one SQLite table, alarms, as a content provider. Every query, insert, update and delete
 * goes to that table, whatever URI is passed. Every write notifies observers of CONTENT_URI, and
 * every query cursor watches that URI, so lists built from any query refresh after a change.
 */
package com.melderel.rondure_hump.alarm;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stores the alarms in SQLite behind content://com.melderel.rondure_hump.alarm/alarm; rows are
 * picked by the caller's selection and its parameters.
 */
public class AlarmProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.melderel.rondure_hump.alarm/alarm");

	private SQLiteOpenHelper mOpenHelper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			// Schema version 1; onUpgrade below does nothing.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY, hour INTEGER, minutes INTEGER, "
					+ "daysofweek INTEGER, enabled INTEGER, vibrate INTEGER, message TEXT, alert TEXT, "
					+ "waketovibrate INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here. The database itself is opened on the first get…Database
		// call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sort) {
		// A null projection returns every column. Alarm(Cursor) reads columns by position, so
		// callers that build Alarms must ask for them in QUERY_COLUMNS order.
		Cursor ret = mOpenHelper.getReadableDatabase().query("alarms", projection, selection,
				selectionArgs, null, null, sort);
		ret.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return ret;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		// Passing "message" as the null-column hack lets empty values still insert a row. If the
		// insert fails, SQLite returns -1, and that becomes the returned URI's id.
		long rowId = mOpenHelper.getWritableDatabase().insert("alarms", "message", initialValues);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, rowId);
	}

	@Override
	public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().update("alarms", values, selection, selectionArgs);
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int delete(Uri url, String selection, String[] selectionArgs) {
		int count = mOpenHelper.getWritableDatabase().delete("alarms", selection, selectionArgs);
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}
}
