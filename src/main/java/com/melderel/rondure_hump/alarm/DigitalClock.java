/*
 * Renders a time of day as hour-and-minute text plus a separate AM/PM label. It chooses the 12- or
 * 24-hour form from the system setting at each update.
 */
package com.melderel.rondure_hump.alarm;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melderel.rondure_hump.R;

import java.util.Calendar;

/**
 * Shows an hour and minute in the phone's 12- or 24-hour form; a live clock starts at the
 * current time.
 */
public class DigitalClock extends LinearLayout {
	private TextView mTimeDisplay;
	private TextView mAmPm;

	public DigitalClock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only after inflation, so updateTime and setTypeface need
		// onFinishInflate to have run first.
		mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
		mAmPm = (TextView) findViewById(R.id.am_pm);
	}

	public void setLive(boolean live) {
		// setLive(true) draws the current time once; false does nothing, and nothing here
		// refreshes the display later.
		if (live) {
			updateTime(Calendar.getInstance());
		}
	}

	public void updateTime(Calendar c) {
		boolean is24Hour = DateFormat.is24HourFormat(getContext());
		mTimeDisplay.setText(DateFormat.format(is24Hour ? "kk:mm" : "h:mm", c));
		// In 24-hour form the marker is hidden, but its text is still set.
		mAmPm.setVisibility(is24Hour ? View.GONE : View.VISIBLE);
		mAmPm.setText(c.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM");
	}

	public void setTypeface(Typeface tf) {
		// Only the time text takes the typeface; the marker keeps its own.
		mTimeDisplay.setTypeface(tf);
	}
}
