package com.fenrato.widget.scales;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.widget.gauge.R;

/**
 * Radial scale that indicators are linked to. It maps values to angles and scale units to pixels;
 * one scale unit is the radius of the largest circle that fits this view.
 */
public class GaugeScale extends View {
	protected float minimum = 0;
	protected float maximum = 100;
	protected float startAngle = 135;
	// A negative sweep runs the scale counter-clockwise.
	protected float sweepAngle = 270;

	public GaugeScale(Context context) {
		this(context, null);
	}

	public GaugeScale(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GaugeScale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes left out keep the field defaults above.
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GaugeScale, defStyle, 0);
		try {
			this.minimum = array.getFloat(R.styleable.GaugeScale_minimum, minimum);
			this.maximum = array.getFloat(R.styleable.GaugeScale_maximum, maximum);
			this.startAngle = array.getFloat(R.styleable.GaugeScale_startAngle, startAngle);
			this.sweepAngle = array.getFloat(R.styleable.GaugeScale_sweepAngle, sweepAngle);
		} finally {
			array.recycle();
		}
	}

	/**
	 * The angle in degrees at which a value stands on the scale.
	 */
	public float getLocation(float value) {
		// The defaults put 20 at 135 + 0.2 × 270 = 189. Equal minimum and maximum give an infinite
		// or NaN angle.
		return startAngle + (value - minimum) / (maximum - minimum) * sweepAngle;
	}

	/**
	 * A length in scale units, in pixels.
	 */
	public float getOnScreenValue(float value) {
		// This is the smaller side halved, so in a 200 by 160 view 0.5 units is 40 px. Before
		// layout the size is 0, and so is every result.
		return value * Math.min(getWidth(), getHeight()) / 2f;
	}
}
