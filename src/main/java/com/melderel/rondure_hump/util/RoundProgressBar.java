/*
 * Custom view that draws a grey ring, an orange arc from 12 o'clock in proportion to progress/max,
 * and an integer centred inside. The setters store a value and request a redraw with
 * postInvalidate, so they can be called from a background thread. They and onDraw share the
 * object's lock.
 */
package com.melderel.rondure_hump.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise to progress / max, with a number in its middle.
 */
public class RoundProgressBar extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	private int max = 100;
	private int progress;
	private int text;

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * progress is not re-clamped here, so a later, smaller max can leave progress above it until
	 * setProgress runs again.
	 */
	public synchronized void setMax(int max) {
		this.max = max;
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Clamped into 0..max: with max 100, 130 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	public synchronized void setText(int text) {
		this.text = text;
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Sizes follow the shorter side. For a 200 by 300 view the stroke is 20, the radius 80 and
		// the centre (100, 150). The stroke straddles the radius, so the ring's outer edge reaches
		// 90 and leaves a 10-pixel margin.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.LTGRAY);
		canvas.drawCircle(cx, cy, radius, mPaint);
		mPaint.setColor(Color.rgb(240, 120, 0));
		// The angle -90 starts the arc at the top, and the sweep is a share of 360 degrees:
		// progress 25 of 100 gives 90.
		canvas.drawArc(mOval, -90, 360f * progress / max, false, mPaint);

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextSize(radius * 0.8f);
		mPaint.setTextAlign(Paint.Align.CENTER);
		// ascent is negative, so subtracting half of descent plus ascent lowers the baseline and
		// puts the middle of the glyphs on cy.
		canvas.drawText(String.valueOf(text), cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
	}
}
