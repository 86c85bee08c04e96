/*
 * Shows a full-screen alarm alert over the lock screen and turns the alarm into either a snooze or
 * a dismissal. onCreate reloads the alarm named by the intent extra from the provider, gets
 * MainActivity through the App object, and registers mReceiver for snooze, dismiss and
 * alarm-killed broadcasts. The button and a rightward fling only send those broadcasts, and
 * mReceiver then calls snooze() or dismiss(), so broadcasts from elsewhere act the same way. When
 * wakeToVibrate is set, both paths first need MainActivity.autoConnectBT to succeed, and dismissal
 * ends with MainActivity.oneKeyShutDown.
 */
package com.melderel.rondure_hump.alarm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melderel.rondure_hump.R;
import com.melderel.rondure_hump.activity.MainActivity;
import com.melderel.rondure_hump.fragment.AlarmFragment;
import com.melderel.rondure_hump.fragment.AlarmSettingsFragment;
import com.melderel.rondure_hump.util.App;
import com.melderel.rondure_hump.util.CustomToast;

public class AlarmAlertFullScreen extends Activity {

	public static final String TAG = AlarmAlertFullScreen.class.getSimpleName();

	protected Alarm mAlarm;
	private MainActivity mainActivity;
	private App globalVariables;
	private GestureDetectorCompat mGestureDetector;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mAlarm = getIntent().getParcelableExtra(
				"com.melderel.rondure_hump.intent.extra.alarm");
		// The parcel only supplies the id; the stored row is reread so later fields come from the
		// provider.
		mAlarm = Alarms.getAlarm(getContentResolver(), mAlarm.id);

		globalVariables = (App) getApplication();
		mainActivity = globalVariables.getMainActivity();

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final Window win = getWindow();
		// These flags let the alert appear above the keyguard and dismiss it; the screen-on flags
		// below are added only when the screen_off extra is absent or false.
		win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// Turn on the screen unless launched with the screen off.
		if (!getIntent().getBooleanExtra("screen_off", false)) {
			win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}
		updateLayout();
		IntentFilter filter = new IntentFilter("com.melderel.rondure_hump.alarm_killed");
		filter.addAction("com.melderel.rondure_hump.ALARM_SNOOZE");
		filter.addAction("com.melderel.rondure_hump.ALARM_DISMISS");
		// Registered here and unregistered in onDestroy, so the receiver lives as long as the
		// activity.
		registerReceiver(mReceiver, filter);
	}

	private void updateLayout() {
		setContentView(R.layout.alarm_alert);

		mGestureDetector = new GestureDetectorCompat(this,
				new MytGestureListener());
		findViewById(R.id.contentPanel).setOnTouchListener(
				new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mGestureDetector.onTouchEvent(event);
						// Returning true claims the whole gesture, so move and up events keep
						// arriving and the detector can recognise a fling.
						return true;
					}
				});
		findViewById(R.id.dismiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "snooze");
				// The button with id dismiss sends the snooze action, and mReceiver turns it into
				// snooze().
				Intent snooze = new Intent("com.melderel.rondure_hump.ALARM_SNOOZE");
				sendBroadcast(snooze);
			}
		});
	}

	private void snooze() {
		// With wakeToVibrate set, a snooze needs a Bluetooth link; if autoConnectBT fails, only a
		// toast is shown and the alert stays open.
		if (mAlarm.wakeToVibrate
				&& !MainActivity.autoConnectBT(mainActivity,
						globalVariables)) {
			CustomToast.showToast(getApplicationContext(),
					"bluetooth disconnect", 1500);
		} else {
			Alarm alarm = new Alarm();
			alarm.id = -1;
			alarm.enabled = true;
			alarm.hour = mAlarm.hour;
			alarm.minutes = mAlarm.minutes
					+ AlarmSettingsFragment.snoozeDuration;
			alarm.vibrate = mAlarm.vibrate;
			alarm.alert = mAlarm.alert;
			alarm.label = "";
			alarm.wakeToVibrate = mAlarm.wakeToVibrate;

			if (!mAlarm.wakeToVibrate) {
				Alarms.addAlarm(mainActivity, alarm);
			} else {
				// When the counter is already 3 or more, a toast is shown and the method returns
				// before dismiss, so the alert stays open.
				if (AlarmFragment.delayAlarmQty >= 3) {
					CustomToast.showToast(this,
							"you can set at most 2 nonrepeat vibrate alarms!",
							1000);
					return;
				} else {
					Alarms.addAlarm(mainActivity, alarm);
				}
			}

			final Cursor mCursor = Alarms
					.getAlarmsCursor(getContentResolver());
			// setAlarms gets 1 when the original alarm has coded weekdays and 2 when it has none;
			// the cursor is closed right after.
			if (mAlarm.daysOfWeek.getCoded() > 0) {
				AlarmFragment.setAlarms(mCursor, mainActivity, 1);
			} else {
				AlarmFragment.setAlarms(mCursor, mainActivity, 2);
			}
			mCursor.close();

			// Passing false makes dismiss also clear the notification and stop the alert service.
			dismiss(false);
		}
	}

	private NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	private void dismiss(boolean killed) {
		if (!killed) {
			// Unless the service already killed the alarm, clear the
			// notification and stop the service.
			final NotificationManager nm = getNotificationManager();
			nm.cancel(mAlarm.id);
			Intent stopAlarm = new Intent("com.melderel.rondure_hump.ALARM_ALERT");
			// Restricting the action-only intent to this package makes it explicit to this app's
			// service.
			stopAlarm.setPackage(getPackageName());
			stopService(stopAlarm);
		}

		// One-shot alarms (no coded days) are deleted after firing, and the count that snooze
		// checks is lowered to match.
		if (mAlarm.daysOfWeek.getCoded() == 0) {
			Alarms.deleteAlarm(this, mAlarm.id);
			AlarmFragment.delayAlarmQty--;
		}

		if (mAlarm.wakeToVibrate) {
			mainActivity.oneKeyShutDown();
		}
		finish();
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		Log.v(TAG, "AlarmAlert.OnNewIntent()");
		// Unlike onCreate, the alarm is taken straight from the new intent without rereading the
		// provider.
		mAlarm = newIntent.getParcelableExtra("com.melderel.rondure_hump.intent.extra.alarm");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Alarms.getAlarm(getContentResolver(), mAlarm.id);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "AlarmAlert.onDestroy()");
		// No longer care if the alarm was deleted.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		// Don't allow back to dismiss.
		return;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Snooze and dismiss arrive from this activity's own button and fling as well as from
			// outside senders.
			if (action.equals("com.melderel.rondure_hump.ALARM_SNOOZE")) {
				snooze();
			} else if (action.equals("com.melderel.rondure_hump.ALARM_DISMISS")) {
				dismiss(false);
			} else {
				// Receive the broadcast that the given alarm has been disabled
				// if it is the same alarm currently being handled.
				Alarm alarm = intent.getParcelableExtra("com.melderel.rondure_hump.intent.extra.alarm");
				// The killed broadcast may concern another alarm, so only a matching id ends this
				// screen; dismiss(true) then leaves the notification and service alone.
				if ((alarm != null) && (mAlarm.id == alarm.id)) {
					dismiss(true);
				}
			}
		}
	};

	private class MytGestureListener extends GestureDetector.SimpleOnGestureListener {

		// 除了onDown onScroll外的ongesture均由系统分析并回调
		@Override
		public boolean onDown(MotionEvent e) {
			Log.i(TAG, "onDown");
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			Log.i(TAG, "onFling");

			if (mAlarm.wakeToVibrate
					&& !MainActivity.autoConnectBT(mainActivity,
							globalVariables)) {
				CustomToast.showToast(getApplicationContext(),
						"bluetooth disconnect", 1500);
			} else {
				// Only a left-to-right fling dismisses: from x=100 to x=150 the offset is 50 and
				// dismiss is broadcast, while a leftward fling gives a negative offset and does
				// nothing.
				float offsetX = e2.getX() - e1.getX();
				if (offsetX > 10) {
					Intent dismiss = new Intent("com.melderel.rondure_hump.ALARM_DISMISS");
					sendBroadcast(dismiss);
				}
			}
			// The fling counts as handled even when it was refused for lack of a Bluetooth link.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			Log.i(TAG, "onLongPress");
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.i(TAG, "onSingleTapUp");
			return super.onSingleTapUp(e);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			Log.i(TAG, "onShowPress");
		}
	}

}
