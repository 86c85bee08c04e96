package com.melderel.rondure_hump.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time for a given number of milliseconds; a new toast replaces the shown
 * one. Call it on the main thread.
 */
public class CustomToast {
	private static Toast mToast;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	private static final Runnable mCancel = new Runnable() {
		public void run() {
			// At run time mToast is the latest toast, the one this cancel was posted for.
			mToast.cancel();
		}
	};

	public static void showToast(Context mContext, String text, int duration) {
		// Drops the pending cancel of the previous toast so it can't cut this one short.
		mHandler.removeCallbacks(mCancel);
		if (mToast != null) {
			mToast.cancel();
		}
		// LENGTH_LONG is the longest the toast can show; mCancel ends it after duration, so longer
		// durations don't extend it.
		mToast = Toast.makeText(mContext.getApplicationContext(), text, Toast.LENGTH_LONG);
		mToast.show();
		mHandler.postDelayed(mCancel, duration);
	}

	public static void showToast(Context mContext, int resId, int duration) {
		showToast(mContext, mContext.getResources().getString(resId), duration);
	}
}
