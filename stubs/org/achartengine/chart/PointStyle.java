// Stand-in for AChartEngine's PointStyle, written from its callers: the marker drawn at each point.
package org.achartengine.chart;

public enum PointStyle {
	/**
	 * AChartEngine also offers X, TRIANGLE, SQUARE, DIAMOND and POINT; this stub has CIRCLE only.
	 */
	CIRCLE
}
