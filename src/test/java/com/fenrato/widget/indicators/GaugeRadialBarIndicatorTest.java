/*
 * Robolectric tests that link a GaugeRadialBarIndicator to a GaugeScale inside a FrameLayout,
 * render the frame into a 200 px bitmap with native graphics, and probe pixels by radius and
 * angle. setUp pauses the choreographer and links a default scale. join replaces the shared
 * indicator and frame fields, so a test that re-joins the same indicator removes it from the old
 * frame first, since a view can have only one parent. idle drives animations and posted work in 16
 * ms frames.
 */
package com.fenrato.widget.indicators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrato.widget.gauge.R;
import com.fenrato.widget.scales.GaugeScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugeRadialBarIndicatorTest {
	/**
	 * At 200 px, and with the views filling the frame, one scale unit is min(200, 200) / 2 = 100
	 * px.
	 */
	private static final int SIZE = 200;
	/**
	 * A new ARGB_8888 bitmap is all zero, so any pixel the views leave undrawn reads as
	 * transparent.
	 */
	private static final int EMPTY = Color.TRANSPARENT;

	private Activity activity;
	private FrameLayout frame;
	private GaugeRadialBarIndicator indicator;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Animation frames follow the clock that idle() advances.
		ShadowChoreographer.setPaused(true);
		// The default scale runs from 0 to 100, starting at 135 degrees and sweeping 270.
		join(new GaugeScale(activity), new GaugeRadialBarIndicator(activity));
	}

	/** Places a scale and an indicator in a FrameLayout and links them, as the README does. */
	private void join(GaugeScale scale, GaugeRadialBarIndicator indicator) {
		this.indicator = indicator;
		frame = new FrameLayout(activity);
		frame.addView(scale);
		frame.addView(indicator);
		indicator.setScale(scale);
	}

	/** Runs the main looper for a time, a frame at a time. */
	private static void idle(int milliseconds) {
		// Runs whole 16 ms steps and rounds up: idle(200) runs 13 steps, 208 ms, and idle(16) runs
		// exactly one.
		for (int time = 0; time < milliseconds; time += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
	}

	private Bitmap draw() {
		// EXACTLY at 200 makes the FrameLayout 200 by 200; children added without layout params
		// fill it, less any padding.
		frame.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, SIZE, SIZE);
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel at a radius (in scale units) and an angle (degrees, clockwise from 3 o'clock). */
	private static int at(Bitmap bitmap, float radius, float angle) {
		// Screen y grows downward, so angles run clockwise. For radius 0.75 and angle 195, r is 75
		// px and the pixel is (round(100 - 72.4), round(100 - 19.4)) = (28, 81).
		double r = radius * SIZE / 2, a = Math.toRadians(angle);
		return bitmap.getPixel((int) Math.round(SIZE / 2 + r * Math.cos(a)), (int) Math.round(SIZE / 2 + r * Math.sin(a)));
	}

	@Test
	public void drawsTheValueAsARingSegmentBetweenTheAnglesOfMinimumAndMaximum() {
		// The default scale runs 0 to 100 from 135 degrees over 270: 20 stands at 189, 60 at 297.
		indicator.setRange(20, 60);
		indicator.setLocation(0.9f);
		indicator.setBarWidth(0.3f);
		indicator.setFillColor(Color.RED);
		indicator.setStrokeColor(Color.GREEN);
		indicator.setStrokeWidth(8);

		Bitmap bitmap = draw();

		// Probes at 0.75 sit inside the fill, 0.92 sits on the 8 px stroke, and 0.5 and 0.98 sit
		// outside the bar.
		assertEquals(Color.RED, at(bitmap, 0.75f, 195));
		assertEquals(Color.RED, at(bitmap, 0.75f, 290));
		assertEquals(Color.GREEN, at(bitmap, 0.92f, 243));
		// 180 and 305 lie just outside the 189 to 297 span, so the ends here are cut flat.
		assertEquals(EMPTY, at(bitmap, 0.75f, 180));
		assertEquals(EMPTY, at(bitmap, 0.75f, 305));
		assertEquals(EMPTY, at(bitmap, 0.5f, 243));
		assertEquals(EMPTY, at(bitmap, 0.98f, 243));

		// A scale from 45 degrees over -270 runs counter-clockwise: 20 stands at -9, 60 at -117.
		frame.removeView(indicator);
		// join builds a new frame, so the padding below applies to the reversed scale.
		join(reversedScale(), indicator);
		bitmap = draw();
		// On screen -9 is 351 and -117 is 243; 250 and 345 fall between them, 45 and 200 do not.
		assertEquals(Color.RED, at(bitmap, 0.75f, 250));
		assertEquals(Color.RED, at(bitmap, 0.75f, 345));
		assertEquals(EMPTY, at(bitmap, 0.75f, 45));
		assertEquals(EMPTY, at(bitmap, 0.75f, 200));

		// Padding sets both views off the frame's origin; one scale unit is then 80 px, not 100.
		frame.setPadding(20, 20, 20, 20);
		bitmap = draw();
		assertEquals(Color.RED, at(bitmap, 0.6f, 297));
		assertEquals(Color.RED, at(bitmap, 0.6f, 345));
	}

	private GaugeScale reversedScale() {
		// Builds an AttributeSet as a layout file would supply it.
		return new GaugeScale(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.startAngle, "45").addAttribute(R.attr.sweepAngle, "-270").build());
	}

	@Test
	public void layoutAttributesSetTheIndicatorAndTheScale() {
		GaugeScale xmlScale = new GaugeScale(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.minimum, "-100")
				.addAttribute(R.attr.maximum, "200")
				.addAttribute(R.attr.startAngle, "90")
				.addAttribute(R.attr.sweepAngle, "180")
				.build());
		// Per the asserts, cap "0" reads as ROUND and cap "2" as EDGE.
		GaugeRadialBarIndicator xmlIndicator = new GaugeRadialBarIndicator(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.strokeColor, "#ff00ff00")
				.addAttribute(R.attr.strokeWidthF, "3.5")
				.addAttribute(R.attr.fillColor, "#ffff0000")
				.addAttribute(R.attr.animated, "true")
				.addAttribute(R.attr.animationDuration, "400")
				.addAttribute(R.attr.maximum, "100")
				.addAttribute(R.attr.minimum, "20")
				.addAttribute(R.attr.animationStartValue, "50")
				.addAttribute(R.attr.location, "0.8")
				.addAttribute(R.attr.cap, "0")
				.build());
		// join repoints the indicator field, so the asserts below read the indicator built from
		// attributes.
		join(xmlScale, xmlIndicator);

		assertEquals(Color.GREEN, indicator.getStrokeColor());
		assertEquals(3.5f, indicator.getStrokeWidth(), 0);
		assertEquals(Color.RED, indicator.getFillColor());
		assertTrue(indicator.isAnimated());
		assertEquals(400, indicator.getAnimationDuration());
		assertEquals(100, indicator.getMaximum(), 0);
		assertEquals(20, indicator.getMinimum(), 0);
		assertEquals(50, indicator.getAnimationStartValue(), 0);
		assertEquals(0.8f, indicator.getLocation(), 0);
		assertEquals(GaugeBarIndicatorCapMode.ROUND, indicator.getCap());
		assertEquals(GaugeBarIndicatorCapMode.EDGE, new GaugeRadialBarIndicator(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.cap, "2").build()).getCap());

		// On the scale from -100 to 200, 90 degrees over 180, 20 stands at 162 and 100 at 210.
		Bitmap bitmap = draw();
		assertEquals(EMPTY, at(bitmap, 0.775f, 150));
		assertEquals(Color.RED, at(bitmap, 0.775f, 170));
		assertEquals(Color.RED, at(bitmap, 0.775f, 203));
		assertEquals(EMPTY, at(bitmap, 0.775f, 220));

		indicator.setMaximum(150);
		// After one frame the drawn end still stands at the animation start value of 50; about 224
		// ms in it is partway; after about 480 ms, past the 400 ms duration, it reaches 150.
		idle(16);
		assertEquals(50, indicator.drawMaximum, 0);
		idle(200);
		assertTrue(indicator.drawMaximum > 50 && indicator.drawMaximum < 150);
		idle(250);
		assertEquals(150, indicator.drawMaximum, 0);
	}

	@Test
	public void roundCapsReachPastBothEndsAndAFullSweepDrawsAWholeRing() {
		indicator.setRange(20, 60);
		indicator.setLocation(0.9f);
		indicator.setBarWidth(0.3f);

		Bitmap edge = draw();
		// With the default cap, 184 and 302 lie 5 degrees past the ends at 189 and 297 and stay
		// empty.
		assertEquals(EMPTY, at(edge, 0.75f, 184));
		assertEquals(EMPTY, at(edge, 0.75f, 302));

		// A bar 0.3 wide gives each cap a radius of 15 px. At 75 px from the centre that reaches
		// about 15 / 75 rad, or 11.5 degrees: 184 is covered, 170 is not.
		indicator.setCap(GaugeBarIndicatorCapMode.ROUND);
		Bitmap round = draw();
		assertEquals(indicator.getFillColor(), at(round, 0.75f, 184));
		assertEquals(indicator.getFillColor(), at(round, 0.75f, 302));
		assertEquals(EMPTY, at(round, 0.75f, 170));

		// On a counter-clockwise scale the ends stand at -9 and -117, and the caps reach past them.
		frame.removeView(indicator);
		join(reversedScale(), indicator);
		round = draw();
		// 356 is 5 degrees past 351, and 238 is 5 degrees past 243; 225 is 18 degrees past and
		// stays empty.
		assertEquals(indicator.getFillColor(), at(round, 0.75f, 356));
		assertEquals(indicator.getFillColor(), at(round, 0.75f, 238));
		assertEquals(EMPTY, at(round, 0.75f, 225));

		// A 360 degree sweep with the range 0 to 100 closes the bar into a ring, leaving the
		// centre and the inside empty.
		join(new GaugeScale(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.sweepAngle, "360").build()),
				new GaugeRadialBarIndicator(activity));
		indicator.setBarWidth(0.3f);
		indicator.setRange(0, 100);
		Bitmap ring = draw();
		// The 45 degree steps include 135, where the start and end of the sweep meet.
		for (int angle = 0; angle < 360; angle += 45) {
			assertEquals(indicator.getFillColor(), at(ring, 0.85f, angle));
			assertEquals(EMPTY, at(ring, 0.5f, angle));
		}
		assertEquals(EMPTY, at(ring, 0, 0));
	}

	@Test
	public void aNewMaximumAnimatesTheDrawnEnd() {
		indicator.setAnimated(true);
		indicator.setAnimationDuration(400);
		indicator.setMinimum(10);

		// From where the bar stands, over the duration, to the maximum.
		indicator.setMaximum(40);
		// Each check pairs one frame to see the start value, about 200 ms to land mid-run, and
		// enough more to pass the 400 ms duration.
		idle(16);
		assertEquals(10, indicator.drawMaximum, 0);
		idle(200);
		assertTrue(indicator.drawMaximum > 10 && indicator.drawMaximum < 40);
		idle(250);
		assertEquals(40, indicator.drawMaximum, 0);

		indicator.setMaximum(80);
		idle(16);
		assertEquals(40, indicator.drawMaximum, 0);
		// A new maximum while one runs cancels it and starts from where the bar stands.
		idle(200);
		// Captured mid-run, so the next animation must start from this partial value rather than
		// from 40 or 80.
		float standing = indicator.drawMaximum;
		indicator.setMaximum(30);
		idle(16);
		assertEquals(standing, indicator.drawMaximum, 0);
		idle(450);
		assertEquals(30, indicator.drawMaximum, 0);

		// The same maximum again replays from minimum.
		indicator.setMaximum(30);
		idle(16);
		assertEquals(10, indicator.drawMaximum, 0);
		idle(450);

		// Once a start value is set, the animation begins there rather than at 30, where the bar
		// stands.
		indicator.setAnimationStartValue(20);
		indicator.setMaximum(70);
		idle(16);
		assertEquals(20, indicator.drawMaximum, 0);
		idle(450);
		assertEquals(70, indicator.drawMaximum, 0);
	}

	@Test
	public void setMaximumTellsTheListenerBeforeTheDrawnEndMoves() {
		// The array gives the lambda a mutable holder that it can write to while the reference
		// itself stays effectively final.
		float[] seen = new float[2];
		indicator.setOnValueChangedListener(changed -> {
			assertSame(indicator, changed);
			seen[0] = indicator.getMaximum();
			seen[1] = indicator.drawMaximum;
		});
		indicator.setMaximum(40);
		assertEquals(40, seen[0], 0);
		// The listener saw the new maximum while the drawn end was still 0. Without animation, the
		// drawn end jumps to 40 before setMaximum returns.
		assertEquals(0, seen[1], 0);
		assertEquals(40, indicator.drawMaximum, 0);
	}

	@Test
	public void savedStateKeepsTheValuesThroughAParcel() {
		// saveHierarchyState keys each view's state by id, so a view without an id saves nothing.
		indicator.setId(7);
		indicator.setAnimated(true);
		indicator.setRange(10, 60);
		indicator.setAnimationStartValue(25);
		SparseArray<Parcelable> saved = new SparseArray<>();
		frame.saveHierarchyState(saved);

		// Writing to a Parcel and reading it back proves the state survives serialization and is
		// not only held in memory.
		Parcel parcel = Parcel.obtain();
		parcel.writeSparseArray(saved);
		parcel.setDataPosition(0);
		SparseArray<Parcelable> read = parcel.readSparseArray(getClass().getClassLoader(), Parcelable.class);
		parcel.recycle();

		GaugeRadialBarIndicator restored = new GaugeRadialBarIndicator(activity);
		restored.setId(7);
		restored.setAnimated(true);
		restored.restoreHierarchyState(read);
		assertEquals(10, restored.getMinimum(), 0);
		assertEquals(60, restored.getMaximum(), 0);
		assertEquals(25, restored.getAnimationStartValue(), 0);
		// Although animation is on, the restored drawn end already equals the maximum, with no
		// frames run.
		assertEquals(60, restored.drawMaximum, 0);
	}

	@Test
	public void settersBeforeTheLooperRunsFoldIntoOneInvalidate() {
		int[] invalidates = new int[1];
		// The anonymous subclass counts every invalidate call while keeping the normal behaviour.
		join(new GaugeScale(activity), new GaugeRadialBarIndicator(activity) {
			@Override
			public void invalidate() {
				invalidates[0]++;
				super.invalidate();
			}
		});
		// Attaching to the window and running one frame settles the first layout; the counter is
		// then reset so only the setters below are counted.
		activity.setContentView(frame);
		idle(16);
		invalidates[0] = 0;

		indicator.setFillColor(Color.RED);
		indicator.setLocation(0.8f);
		indicator.setBarWidth(0.2f);
		// None of the three setters invalidates at once; the single frame that follows folds them
		// into one call.
		assertEquals(0, invalidates[0]);
		idle(16);
		assertEquals(1, invalidates[0]);
		// A setter after that frame has run starts a new round and adds one more call.
		indicator.setMinimum(5);
		idle(16);
		assertEquals(2, invalidates[0]);
	}
}
