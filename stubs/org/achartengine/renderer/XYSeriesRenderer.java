// Stand-in for AChartEngine's XYSeriesRenderer, written from its callers: how one series is drawn.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	/**
	 * Starts at 0, transparent, where AChartEngine's series colour starts blue.
	 */
	int color;
	PointStyle pointStyle;
	boolean fillPoints;
	float lineWidth = 1, pointStrokeWidth = 1;

	public void setColor(int color) {
		this.color = color;
	}

	public void setPointStyle(PointStyle style) {
		pointStyle = style;
	}

	public void setFillPoints(boolean fill) {
		fillPoints = fill;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setPointStrokeWidth(float width) {
		pointStrokeWidth = width;
	}

	// point values are not written on the chart, so their text size is not kept
	public void setChartValuesTextSize(float size) {
	}
}
