package com.fenrato.widget.indicators;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.fenrato.widget.scales.GaugeScale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GaugeRadialBarIndicatorTest {
	private static final int SIZE = 200;
	private static final int EMPTY = Color.TRANSPARENT;

	private Activity activity;
	private FrameLayout frame;
	private GaugeScale scale;
	private GaugeRadialBarIndicator indicator;

	@Before
	public void joinAsTheReadmeDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		frame = new FrameLayout(activity);
		scale = new GaugeScale(activity);
		indicator = new GaugeRadialBarIndicator(activity);
		frame.addView(scale);
		frame.addView(indicator);
		indicator.setScale(scale);
	}

	private Bitmap draw() {
		frame.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, SIZE, SIZE);
		Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The pixel at a radius (in scale units) and an angle (degrees, clockwise from 3 o'clock). */
	private static int at(Bitmap bitmap, float radius, float angle) {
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

		assertEquals(Color.RED, at(bitmap, 0.75f, 195));
		assertEquals(Color.RED, at(bitmap, 0.75f, 290));
		assertEquals(Color.GREEN, at(bitmap, 0.92f, 243));
		assertEquals(EMPTY, at(bitmap, 0.75f, 180));
		assertEquals(EMPTY, at(bitmap, 0.75f, 305));
		assertEquals(EMPTY, at(bitmap, 0.5f, 243));
		assertEquals(EMPTY, at(bitmap, 0.98f, 243));
	}
}
