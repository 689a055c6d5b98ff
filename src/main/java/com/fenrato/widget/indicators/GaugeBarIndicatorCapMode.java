package com.fenrato.widget.indicators;

/**
 * How a bar indicator ends: ROUND adds a half disc beyond each end, EDGE cuts along the radius.
 */
public enum GaugeBarIndicatorCapMode {
	/**
	 * Each cap's radius is half the bar width.
	 */
	ROUND,
	EDGE
}
