/*
 * Draws the bar as a ring segment around the view centre. Its angles come from the scale for
 * minimum and the drawn maximum, and its radii come from location and barWidth mapped to screen
 * units. The path is rebuilt on each draw in one of three shapes: a full ring made from two
 * opposite circles, a segment with square ends, or a segment with semicircular end caps.
 */
package com.fenrato.widget.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class GaugeRadialBarIndicator extends GaugeBarIndicator {
	private Path arcPath;
	private RectF innerRect;
	private RectF outerRect;
	private RectF capRect;

	public GaugeRadialBarIndicator(Context context) {
		this(context, null);
	}

	public GaugeRadialBarIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public GaugeRadialBarIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void init() {
		super.init();
		
		// These are allocated once here and reset on each draw, so onDraw creates no objects.
		this.arcPath = new Path();
		this.innerRect = new RectF();
		this.outerRect = new RectF();
		this.capRect = new RectF();
		// Width in scale units; the scale converts it to pixels at draw time.
		this.barWidth = 0.05f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		this.arcPath.reset();

		// Integer division: a view 301 pixels wide centres at 150.
		float centerX = getWidth()/2;
		float centerY = getHeight()/2;

		// scale must be set before the first draw; its angles in degrees go straight to arcTo.
		float startAngle = this.scale.getLocation(minimum);
		float endAngle = this.scale.getLocation(drawMaximum);
		// The sweep is negative, counter-clockwise, when the scale runs the other way.
		float sweep = endAngle - startAngle;

		float outerRadius = this.scale.getOnScreenValue(location);
		float width = this.scale.getOnScreenValue(barWidth);
		float innerRadius = outerRadius - width;

		this.outerRect.set(
				centerX - outerRadius,
				centerY - outerRadius,
				centerX + outerRadius,
				centerY + outerRadius);

		this.innerRect.set(
				centerX - innerRadius,
				centerY - innerRadius,
				centerX + innerRadius,
				centerY + innerRadius);

		if (Math.abs(sweep) == 360) {
			// The two circles run in opposite directions, so under the default winding fill the
			// inner circle cancels and leaves a hole.
			this.arcPath.addCircle(centerX, centerY, outerRadius, Path.Direction.CW);
			this.arcPath.addCircle(centerX, centerY, innerRadius, Path.Direction.CCW);
		} else {
			if (cap == GaugeBarIndicatorCapMode.ROUND) {
				this.arcPath.arcTo(this.outerRect, startAngle, sweep);
				// The end cap is centred in the middle of the bar's thickness at endAngle.
				double startX = centerX + (outerRadius - width / 2) * Math.cos(Math.toRadians(endAngle));
				double startY = centerY + (outerRadius - width / 2) * Math.sin(Math.toRadians(endAngle));
				double endX = centerX + outerRadius * Math.cos(Math.toRadians(endAngle));
				double endY = centerY + outerRadius * Math.sin(Math.toRadians(endAngle));

				// This angle points from the cap centre out to the outer edge. For endAngle 90 it
				// is 90 degrees, so the half circle starts at the outer edge and sweeps in the
				// bar's direction to the inner edge.
				float capRotation = (float) Math.atan2(endY - startY, endX - startX);
				this.capRect.set(
						(float) (startX - width / 2),
						(float) (startY - width / 2),
						(float) (startX + width / 2),
						(float) (startY + width / 2));

				this.arcPath.arcTo(this.capRect, (float) (capRotation * 180.0 / Math.PI), Math.copySign(180, sweep));
				// The opposite sweep traces the inner edge back toward the start, closing the
				// ring.
				this.arcPath.arcTo(this.innerRect, endAngle, -sweep);

				startX = centerX + (outerRadius - width / 2) * Math.cos(Math.toRadians(startAngle));
				startY = centerY + (outerRadius - width / 2) * Math.sin(Math.toRadians(startAngle));
				// Here the direction points inward, so the start cap runs from the inner edge back
				// to the outer edge.
				endX = centerX + innerRadius * Math.cos(Math.toRadians(startAngle));
				endY = centerY + innerRadius * Math.sin(Math.toRadians(startAngle));

				capRotation = (float) Math.atan2(endY - startY, endX - startX);
				this.capRect.set(
						(float) (startX - width / 2),
						(float) (startY - width / 2),
						(float) (startX + width / 2),
						(float) (startY + width / 2));

				// addArc starts a separate contour for this cap instead of joining the ring.
				this.arcPath.addArc(this.capRect, (float) (capRotation * 180.0 / Math.PI), Math.copySign(180, sweep));
			} else {
				this.arcPath.arcTo(this.outerRect, startAngle, sweep);
				// arcTo joins each arc to the previous point with a straight line, which forms the
				// square radial ends.
				this.arcPath.arcTo(this.innerRect, endAngle, -sweep);
			}
		}

		this.arcPath.close();

		// The fill is drawn second, so it covers the inner half of the stroke.
		canvas.drawPath(this.arcPath, strokePaint);
		canvas.drawPath(this.arcPath, fillPaint);
	}
}
