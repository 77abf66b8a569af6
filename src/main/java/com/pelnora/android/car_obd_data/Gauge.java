/*
 * Paints a round dial in onDraw from the five values last given to setValue, which calls
 * invalidate so that the view redraws. The scale starts at 135 degrees and turns clockwise through
 * 270 degrees, so the gap sits at the bottom. The needle uses the same angle formula as the
 * notches, clamped to the scale.
 */
package com.pelnora.android.car_obd_data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dial: a scale from min to max over 270 degrees, a needle at the value, and the name, the value
 * and the units as text. GaugeActivity sets all of them with setValue.
 */
public class Gauge extends View {
	/**
	 * Ten intervals, giving eleven notches, i = 0 to 10.
	 */
	private static final int NOTCHES = 10;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float value = 0;
	private String name = "", units = "";
	private int min = 0, max = 100;

	public Gauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setValue(float value, String name, String units, int min, int max) {
		this.value = value;
		this.name = name;
		this.units = units;
		this.min = min;
		this.max = max;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		// 95% of the smaller half keeps the dial inside a view that is not square.
		float r = Math.min(cx, cy) * 0.95f;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawCircle(cx, cy, r, mPaint);

		// Scale: a notch and its number at each tenth of the range
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2f);
		mPaint.setTextSize(r * 0.13f);
		for (int i = 0; i <= NOTCHES; i++) {
			// On the canvas y grows downward, so 135 degrees is lower left and 405 degrees is
			// lower right; i = 5 gives 270 degrees, straight up.
			double angle = Math.toRadians(135 + 270.0 * i / NOTCHES);
			float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
			canvas.drawLine(cx + cos * r * 0.85f, cy + sin * r * 0.85f, cx + cos * r, cy + sin * r, mPaint);
			// The labels use integer division; min 0, max 255 and i = 3 give 765 / 10 = 76.
			canvas.drawText(Integer.toString(min + (max - min) * i / NOTCHES), cx + cos * r * 0.68f, cy + sin * r * 0.68f, mPaint);
		}

		// Needle, held on the scale
		float fraction = Math.max(0f, Math.min(1f, (value - min) / (max - min)));
		// For example, value 60 with min 0 and max 200 gives a fraction of 0.3 and an angle of 216
		// degrees; values above max stay at 405 degrees.
		double angle = Math.toRadians(135 + 270 * fraction);
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(r * 0.04f);
		canvas.drawLine(cx, cy, cx + (float) Math.cos(angle) * r * 0.8f, cy + (float) Math.sin(angle) * r * 0.8f, mPaint);

		mPaint.setColor(Color.WHITE);
		mPaint.setTextSize(r * 0.16f);
		canvas.drawText(name, cx, cy - r * 0.3f, mPaint);
		mPaint.setTextSize(r * 0.22f);
		// %.0f rounds the value, so 22.37 is shown as 22.
		canvas.drawText(String.format("%.0f %s", value, units), cx, cy + r * 0.55f, mPaint);
	}
}
