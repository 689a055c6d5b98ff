/*
 * Base view for gauge indicators that owns the stroke and fill paints, the animation settings and
 * a value listener, and batches redraw requests. The constructor runs init() for defaults and then
 * initWithXml() with the styled attributes; subclasses override both and call super first. Each
 * setter that changes appearance calls requestRender, which posts one invalidate. Further calls
 * are ignored until that invalidate has run, or while a subclass holds renderSuspended.
 * setAnimated builds a fresh ValueAnimator through the overridable setupValueAnimator, which
 * subclasses extend to attach their listeners.
 */
package com.fenrato.widget.indicators;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.widget.gauge.R;
import com.fenrato.widget.scales.GaugeScale;

public abstract class GaugeIndicator extends View {
	protected static final int DEFAULT_GAUGE_INDICATOR_COLOR = Color.argb(255, 69, 121, 251); 

	protected GaugeScale scale;
	protected int strokeColor;
	protected Paint strokePaint;
	protected float strokeWidth;
	protected int fillColor;
	protected Paint fillPaint;

	protected boolean animated;
	protected TimeInterpolator interpolator;
	protected ValueAnimator animator;
	protected int animationDuration;

	protected OnValueChangedListener onValueChangedListener;
	protected boolean renderSuspended;

	public GaugeIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// init runs inside this constructor, before any subclass field initializers. Subclass
		// fields assigned in init must therefore have no initializers of their own, or those would
		// overwrite the values.
		init();

		TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GaugeBarIndicator, defStyle, 0);
		if (array != null) {
			try {
				initWithXml(array);
			} finally {
				array.recycle();
			}
		}
	}

	protected void initWithXml(TypedArray array) {
		// Each XML default is the value init already stored, so a missing attribute keeps that
		// default.
		this.setStrokeColor(array.getColor(R.styleable.GaugeIndicator_strokeColor, this.strokeColor));
		this.setStrokeWidth(array.getFloat(R.styleable.GaugeIndicator_strokeWidthF, this.strokeWidth));
		this.setFillColor(array.getColor(R.styleable.GaugeIndicator_fillColor, this.fillColor));
		// This runs whatever the attribute's value, so on API 11 and later an animator exists even
		// when animation is off. It comes before setAnimationDuration so that the XML duration
		// reaches the new animator.
		this.setAnimated(array.getBoolean(R.styleable.GaugeIndicator_animated, animated));
		this.setAnimationDuration(array.getInteger(R.styleable.GaugeIndicator_animationDuration, this.animationDuration));
	}

	protected void init() {
		this.setSaveEnabled(true);

		// The paints must exist before the color and width setters below, which dereference them.
		setStrokePaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		setStrokeColor(Color.TRANSPARENT);
		// Converts one density-independent pixel to screen pixels; at density 2.0 the width is 2.
		setStrokeWidth(1 * getResources().getDisplayMetrics().density);

		setFillPaint(new Paint(Paint.ANTI_ALIAS_FLAG));
		setFillColor(DEFAULT_GAUGE_INDICATOR_COLOR);

		this.animationDuration = 1000;
	}

	public GaugeScale getScale() {
		return scale;
	}

	public void setScale(GaugeScale scale) {
		this.scale = scale;
		requestRender();
	}

	public Paint getStrokePaint() {
		return strokePaint;
	}

	public void setStrokePaint(Paint strokePaint) {
		this.strokePaint = strokePaint;
		this.strokePaint.setStyle(Paint.Style.STROKE);
		requestRender();
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
		this.strokePaint.setColor(strokeColor);
		requestRender();
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		this.strokePaint.setStrokeWidth(strokeWidth);
		requestRender();
	}

	public Paint getFillPaint() {
		return fillPaint;
	}

	public void setFillPaint(Paint fillPaint) {
		this.fillPaint = fillPaint;
		this.fillPaint.setStyle(Paint.Style.FILL);
		requestRender();
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
		this.fillPaint.setColor(fillColor);
		requestRender();
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;

		// ValueAnimator exists only from API 11 on; below that, animator stays null and
		// startAnimation does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Each call replaces any previous animator and its listeners with a new one.
			setupValueAnimator();
		}
	}

	public int getAnimationDuration() {
		return animationDuration;
	}

	public void setAnimationDuration(int duration) {
		this.animationDuration = duration;

		if (animator != null) {
			animator.setDuration(duration);
		}
	}

	public TimeInterpolator getInterpolator() {
		return interpolator;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;

		if (animator != null) {
			animator.setInterpolator(interpolator);
		}
	}

	public void startAnimation() {
		if (animator != null) {
			animator.start();
		}
	}

	protected void setupValueAnimator() {
		this.animator = new ValueAnimator();
		this.animator.setDuration(animationDuration);
		this.animator.setInterpolator(interpolator);
	}

	public void requestRender() {
		// Calls are dropped while a posted invalidate is pending or while a subclass holds the
		// flag, so several setters in one frame cause a single redraw.
		if (this.renderSuspended) {
			return;
		}

		this.renderSuspended = true;

		// Posting defers the invalidate to the view's message queue, after the current run of
		// property changes.
		this.post(new Runnable() {
			@Override
			public void run() {
				GaugeIndicator.this.invalidate();
				GaugeIndicator.this.renderSuspended = false;
			}
		});
	}

	public OnValueChangedListener getOnValueChangedListener() {
		return onValueChangedListener;
	}

	public void setOnValueChangedListener(OnValueChangedListener onValueChangedListener) {
		this.onValueChangedListener = onValueChangedListener;
	}

public interface OnValueChangedListener {
	void valueChanged(GaugeIndicator indicator);
  }
}
