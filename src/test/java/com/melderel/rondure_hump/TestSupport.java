package com.melderel.rondure_hump;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;

import com.melderel.rondure_hump.activity.MainActivity;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does and works its views as a finger would.
 */
final class TestSupport {
	private TestSupport() {
	}

	static MainActivity start() {
		// setup runs the activity through to resumed and visible. idle then runs the work it
		// posted, such as showing the first screen.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper, its clock and its animations too, until the condition holds, for 5 s
	 * at most.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round moves the main looper's clock by 20 ms and sleeps 20 ms of real time, so
		// other threads can progress. 250 rounds × 20 ms = 5 s.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			idleFor(20);
			Thread.sleep(20);
		}
		// A last idle, then the plain assertion fails if the condition never held.
		idle();
		assertTrue(condition.getAsBoolean());
	}

	static Fragment shown(MainActivity activity) {
		idle();
		// Idles first so pending fragment transactions have run before the container is read.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	static Fragment open(MainActivity activity, int index) {
		activity.goToFragment(index);
		return shown(activity);
	}

	static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// Press and event time are the same. Point (1, 1) lies inside the view.
		MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * A quick swipe by dx pixels across and dy down.
	 */
	static void fling(View view, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		// Rightward swipes start at x 10, leftward ones at 400, and y starts at 100. For example,
		// dx -300 runs 400 → 250 → 100 over 20 ms.
		float x = dx > 0 ? 10 : 400;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0);
		MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, 100 + dy / 2, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, 100 + dy, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(move);
		view.dispatchTouchEvent(up);
	}
}
