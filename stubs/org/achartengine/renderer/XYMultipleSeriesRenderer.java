// Stand-in for AChartEngine's XYMultipleSeriesRenderer, written from its callers: the settings of a
// line chart with one y scale, and the routine that draws a dataset with them (margins, grid, labels,
// axes, axis titles, one line per series with its point markers, legend).
package org.achartengine.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;

public class XYMultipleSeriesRenderer {

	private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	private String xTitle = "", yTitle = "";
	/**
	 * Bounds left unset stay at 0 to 10 here, while AChartEngine fits unset bounds to the series
	 * data.
	 */
	private double xMin, xMax = 10, yMin, yMax = 10;
	/**
	 * Colours left unset stay 0, which is fully transparent, so those parts draw nothing visible;
	 * AChartEngine starts axes and labels light grey.
	 */
	private int axesColor, labelsColor, xLabelsColor, yLabelsColor, gridColor, marginsColor;
	private int xLabels = 5, yLabels = 5;
	private int[] margins = { 20, 30, 10, 20 };
	private boolean showGrid, showGridY, showLegend = true, fitLegend;
	private Paint.Align yLabelsAlign = Paint.Align.CENTER;
	private float pointSize = 3, legendTextSize = 12, axisTitleTextSize = 12, labelsTextSize = 10;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void setXTitle(String title) {
		xTitle = title;
	}

	public void setYTitle(String title) {
		yTitle = title;
	}

	public void setXAxisMin(double min) {
		xMin = min;
	}

	public void setXAxisMax(double max) {
		xMax = max;
	}

	public void setYAxisMin(double min) {
		yMin = min;
	}

	public void setYAxisMax(double max) {
		yMax = max;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	/** Colour of the axis titles. */
	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	/** The chart has one y scale, so {@code scale} is 0. */
	public void setYLabelsColor(int scale, int color) {
		// The scale argument is ignored and one colour serves all y labels, while AChartEngine
		// keeps a colour per scale.
		yLabelsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setShowGridY(boolean show) {
		showGridY = show;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	/** About how many numeric x labels to draw; 0 draws only the text labels. */
	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	/** Wrap the legend onto more rows when it is wider than the chart. */
	public void setFitLegend(boolean fit) {
		fitLegend = fit;
	}

	public void setYLabelsAlign(Paint.Align align) {
		yLabelsAlign = align;
	}

	public void setPointSize(float size) {
		pointSize = size;
	}

	public void setLegendTextSize(float size) {
		legendTextSize = size;
	}

	public void setShowLegend(boolean show) {
		showLegend = show;
	}

	public void setAxisTitleTextSize(float size) {
		axisTitleTextSize = size;
	}

	// no chart title is ever set, so its text size is not kept
	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	/** Top, left, bottom, right, in pixels. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	/** A text label (lines split by '\n') at x, drawn besides any numeric x labels. */
	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	/** Draws the dataset's series, paired with the series renderers by position, on width x height. */
	public void draw(Canvas canvas, int width, int height, XYMultipleSeriesDataset dataset) {
		float left = margins[1], top = margins[0], right = width - margins[3], bottom = height - margins[2];
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// legend places (x, row): one row, or as many as fit when fitLegend, the extra rows lifting the plot
		int n = Math.min(dataset.getSeriesCount(), renderers.size());
		float[] legend = new float[2 * n];
		paint.setTextSize(legendTextSize);
		float lx = left, row = 0;
		for (int s = 0; s < n; s++) {
			float w = legendTextSize * 2 + paint.measureText(dataset.getSeriesAt(s).getTitle());
			if (fitLegend && lx > left && lx + w > right) {
				lx = left;
				row++;
			}
			legend[2 * s] = lx;
			legend[2 * s + 1] = row;
			lx += w;
		}
		if (showLegend)
			bottom -= row * legendTextSize * 1.2f;
		float kx = (float) ((right - left) / (xMax - xMin)), ky = (float) ((bottom - top) / (yMax - yMin));
		canvas.save();
		canvas.clipOutRect(left, top, right, bottom);
		canvas.drawColor(marginsColor);
		canvas.restore();

		TreeMap<Double, String> xs = new TreeMap<Double, String>();
		for (double v : ticks(xMin, xMax, xLabels))
			xs.put(v, label(v));
		xs.putAll(xTextLabels);
		paint.setTextSize(labelsTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		int lines = 1;
		for (Map.Entry<Double, String> e : xs.entrySet()) {
			float x = left + (float) (e.getKey() - xMin) * kx;
			paint.setColor(gridColor);
			if (showGrid)
				canvas.drawLine(x, top, x, bottom, paint);
			paint.setColor(xLabelsColor);
			String[] parts = e.getValue().split("\n");
			lines = Math.max(lines, parts.length);
			for (int i = 0; i < parts.length; i++)
				canvas.drawText(parts[i], x, bottom + labelsTextSize * (i + 1), paint);
		}
		paint.setTextAlign(yLabelsAlign);
		for (double v : ticks(yMin, yMax, yLabels)) {
			float y = bottom - (float) (v - yMin) * ky;
			paint.setColor(gridColor);
			if (showGrid || showGridY)
				canvas.drawLine(left, y, right, y, paint);
			paint.setColor(yLabelsColor);
			canvas.drawText(label(v), left - 4, y + labelsTextSize / 3, paint);
		}
		paint.setColor(axesColor);
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		paint.setColor(labelsColor);
		paint.setTextSize(axisTitleTextSize);
		paint.setTextAlign(Paint.Align.CENTER);
		float below = bottom + labelsTextSize * lines;
		if (xTitle.length() > 0)
			canvas.drawText(xTitle, (left + right) / 2, below += axisTitleTextSize, paint);
		canvas.save();
		canvas.rotate(-90, axisTitleTextSize, (top + bottom) / 2);
		canvas.drawText(yTitle, axisTitleTextSize, (top + bottom) / 2, paint);
		canvas.restore();

		canvas.save();
		canvas.clipRect(left - pointSize, top - pointSize, right + pointSize, bottom + pointSize);
		for (int s = 0; s < n; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderers.get(s);
			float[] pts = new float[series.getItemCount() * 2];
			for (int i = 0; i < series.getItemCount(); i++) {
				pts[2 * i] = left + (float) (series.getX(i) - xMin) * kx;
				pts[2 * i + 1] = bottom - (float) (series.getY(i) - yMin) * ky;
			}
			paint.setColor(r.color);
			paint.setStrokeWidth(r.lineWidth);
			for (int i = 2; i < pts.length; i += 2)
				canvas.drawLine(pts[i - 2], pts[i - 1], pts[i], pts[i + 1], paint);
			paint.setStyle(r.fillPoints ? Paint.Style.FILL : Paint.Style.STROKE);
			paint.setStrokeWidth(r.pointStrokeWidth);
			for (int i = 0; r.pointStyle == PointStyle.CIRCLE && i < pts.length; i += 2)
				canvas.drawCircle(pts[i], pts[i + 1], pointSize, paint);
			paint.setStyle(Paint.Style.FILL);
		}
		canvas.restore();

		paint.setTextSize(legendTextSize);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setStrokeWidth(2);
		for (int s = 0; showLegend && s < n; s++) {
			float x = legend[2 * s], y = below + legendTextSize * (1 + 1.2f * legend[2 * s + 1]);
			paint.setColor(renderers.get(s).color);
			canvas.drawLine(x, y - legendTextSize / 3, x + legendTextSize, y - legendTextSize / 3, paint);
			canvas.drawText(dataset.getSeriesAt(s).getTitle(), x + legendTextSize * 1.3f, y, paint);
		}
	}

	/** Values from min to max in steps of 1, 2 or 5 times a power of ten, about count of them. */
	private static ArrayList<Double> ticks(double min, double max, int count) {
		ArrayList<Double> list = new ArrayList<Double>();
		if (count <= 0 || max <= min)
			return list;
		double raw = (max - min) / count, unit = Math.pow(10, Math.floor(Math.log10(raw)));
		double step = (raw <= unit ? 1 : raw <= 2 * unit ? 2 : raw <= 5 * unit ? 5 : 10) * unit;
		for (double v = Math.ceil(min / step) * step; v <= max; v += step)
			list.add(v);
		return list;
	}

	private static String label(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf((float) v);
	}
}
