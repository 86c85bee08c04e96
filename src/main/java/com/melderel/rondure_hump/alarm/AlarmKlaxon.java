/*
 * A started service that rings for one alarm at a time. Each start command silences whatever was
 * ringing, then plays and vibrates for the new alarm and sets a single timeout. The private stop
 * is shared by restarts and onDestroy: it clears the timeout, releases the player and cancels
 * vibration.
 */
package com.melderel.rondure_hump.alarm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

/**
 * Answers "com.melderel.rondure_hump.ALARM_ALERT": plays the alarm's alert in a loop, vibrates
 * when the alarm says so, and after ALARM_TIMEOUT stops and sends
 * "com.melderel.rondure_hump.alarm_killed" with the alarm.
 */
public class AlarmKlaxon extends Service {
	public static final String TAG = AlarmKlaxon.class.getSimpleName();
	/**
	 * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
	 */
	public static final int ALARM_TIMEOUT = 10 * 60 * 1000;
	private static final long[] VIBRATE_PATTERN = new long[] { 500, 500 };

	private MediaPlayer mMediaPlayer;
	private Alarm mCurrentAlarm;
	private final Handler mHandler = new Handler();
	private final Runnable mTimeout = new Runnable() {
		public void run() {
			Intent killed = new Intent("com.melderel.rondure_hump.alarm_killed");
			killed.putExtra(AlarmReceiver.ALARM_INTENT_EXTRA, mCurrentAlarm);
			sendBroadcast(killed);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart delivers a null intent. With no alarm to ring, the service stops.
		Alarm alarm = intent == null ? null
				: intent.getParcelableExtra(AlarmReceiver.ALARM_INTENT_EXTRA);
		if (alarm == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// Clears the earlier alarm's player, vibration and timeout before the new alarm starts.
		stop();
		mCurrentAlarm = alarm;
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(this, alarm.alert);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			mMediaPlayer.setLooping(true);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
		} catch (Exception e) {
			// A playback failure is only logged; vibration and the timeout still go ahead.
			Log.e(TAG, "cannot play the alarm", e);
		}
		// The pattern {500, 500} with repeat index 0 waits 500 ms, vibrates 500 ms, and repeats
		// until stop cancels it.
		if (alarm.vibrate) {
			((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VIBRATE_PATTERN, 0);
		}
		// Besides an external stop, this timeout is the only thing in the shown code that ends the
		// ringing.
		mHandler.postDelayed(mTimeout, ALARM_TIMEOUT);
		return START_STICKY;
	}

	private void stop() {
		mHandler.removeCallbacks(mTimeout);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
