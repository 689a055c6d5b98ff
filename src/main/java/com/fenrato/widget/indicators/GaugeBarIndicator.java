/*
 * Models a bar whose drawn extent runs from minimum up to a value that follows maximum, and leaves
 * the drawing to subclasses. Setting maximum notifies the listener and then either copies it into
 * drawMaximum or starts the value animator. The animator's update listener moves drawMaximum frame
 * by frame and invalidates. While that animator runs, renderSuspended stays true, so requestRender
 * calls from the base class are dropped and only the animator's own invalidate calls redraw.
 * Instance state keeps the range and the animation start value, and restoring shows the saved
 * maximum at once.
 */
package com.fenrato.widget.indicators;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.fenrato.widget.gauge.R;

public abstract class GaugeBarIndicator extends GaugeIndicator {
	protected float maximum;
	protected float minimum;
	protected float location;
	protected float barWidth;
	/**
	 * The end value actually drawn; it equals maximum when idle and lags behind it while an
	 * animation runs.
	 */
	protected float drawMaximum;
	protected float animationStartValue;

	private boolean animationRunning;
	/**
	 * Tells an explicit start value, including zero, apart from the unset default, so
	 * startAnimation knows whether to use animationStartValue.
	 */
	private boolean didSetAnimationStart;
	protected GaugeBarIndicatorCapMode cap;

	public GaugeBarIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initWithXml(TypedArray array) {
		super.initWithXml(array);
		this.maximum = array.getFloat(R.styleable.GaugeBarIndicator_maximum, maximum);
		// Starts the drawn end at the XML maximum, so an indicator that is never animated shows
		// its full value.
		this.drawMaximum = this.maximum;
		this.minimum = array.getFloat(R.styleable.GaugeBarIndicator_minimum, minimum);
		if (array.hasValue(R.styleable.GaugeBarIndicator_animationStartValue)) {
			this.setAnimationStartValue(array.getFloat(R.styleable.GaugeBarIndicator_animationStartValue, 0));
		}
		this.location = array.getFloat(R.styleable.GaugeBarIndicator_location, location);

		// The cap attribute is read as a number: 0 selects ROUND, and any other value or a missing
		// attribute (default 1) selects EDGE.
		float cap = array.getFloat(R.styleable.GaugeBarIndicator_cap, 1);
		if (cap == 0) {
			this.cap = GaugeBarIndicatorCapMode.ROUND;
		} else {
			this.cap = GaugeBarIndicatorCapMode.EDGE;
		}
	}

	@Override
	protected void init() {
		super.init();
		this.minimum = 0;
		this.maximum = 0;
		this.location = 1;
		this.cap = GaugeBarIndicatorCapMode.EDGE;
	}

	public float getMinimum() {
		return minimum;
	}

	public void setMinimum(float minimum) {
		this.minimum = minimum;
		requestRender();
	}

	public float getMaximum() {
		return maximum;
	}

	public void setMaximum(float maximum) {
		this.maximum = maximum;

		// The listener fires before the drawn value changes, so during an animation it sees the
		// new maximum while drawMaximum still holds the old one.
		if (onValueChangedListener != null) {
			onValueChangedListener.valueChanged(this);
		}

		if (animated) {
			startAnimation();
		} else {
			this.drawMaximum = maximum;
			requestRender();
		}
	}

	public float getLocation() {
		return location;
	}

	public void setLocation(float location) {
		this.location = location;
		requestRender();
	}

	public float getAnimationStartValue() {
		return animationStartValue;
	}

	public void setAnimationStartValue(float animationStartValue) {
		this.animationStartValue = animationStartValue;
		// Once this is set, every later animation starts from this value rather than from what is
		// drawn; nothing in this class clears the flag.
		didSetAnimationStart = true;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setBarWidth(float barWidth) {
		this.barWidth = barWidth;
		requestRender();
	}

	public GaugeBarIndicatorCapMode getCap() {
		return cap;
	}

	public void setCap(GaugeBarIndicatorCapMode cap) {
		this.cap = cap;
	}

	@Override
	public void startAnimation() {
		// animator stays null until setAnimated runs on API 11 or later; until then this call does
		// nothing.
		if (animator != null) {
			if (animationRunning) {
				animator.cancel();
			}

			// setMaximum has already stored the new maximum, so equality means the new value
			// matches what is shown, and the bar replays from minimum. Example: with minimum 0 and
			// 50 drawn, setMaximum(50) animates 0 to 50, while with 30 drawn, setMaximum(80)
			// animates 30 to 80.
			if (drawMaximum < minimum || drawMaximum == maximum) {
				drawMaximum = minimum;
			}

			float start = didSetAnimationStart ? animationStartValue : drawMaximum;

			animator.setFloatValues(start, maximum);
			animator.start();
		}
	}

	@Override
	protected void setupValueAnimator() {
		super.setupValueAnimator();

		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				animationRunning = true;
				// Blocks requestRender for the whole run, so property changes don't queue extra
				// invalidations; the update listener below invalidates directly instead.
				renderSuspended = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				animationRunning = false;
				renderSuspended = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				animationRunning = false;
				renderSuspended = false;
			}
		});

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// startAnimation sets float values, so getAnimatedValue returns a Float here.
				drawMaximum = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
	}

	public void setRange(float minimum, float maximum) {
		this.setMinimum(minimum);
		this.setMaximum(maximum);
	}

	@Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        SavedState ss = new SavedState(superState);
        ss.savedMin = this.minimum;
        ss.savedMax = this.maximum;
        ss.animationStart = this.animationStartValue;

        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
    	// Expects the state built by onSaveInstanceState above; any other Parcelable fails the
    	// cast.
    	SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());

        this.minimum = ss.savedMin;
        this.maximum = ss.savedMax;
        this.animationStartValue = ss.animationStart;
        this.drawMaximum = this.maximum;
    }

    static class SavedState extends View.BaseSavedState {
    	float savedMin;
    	float savedMax;
    	float animationStart;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads the floats in the same order writeToParcel writes them; the two must stay in step.
         */
        private SavedState(Parcel source) {
            super(source);
            this.savedMin = source.readFloat();
            this.savedMax = source.readFloat();
            this.animationStart = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(this.savedMin);
            out.writeFloat(this.savedMax);
            out.writeFloat(this.animationStart);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
