/*
 * Draws the current member's exercise calories as one line of up to 31 points from a JSON array
 * string passed as the "data" extra. initView runs once from onCreate. It fills the header from
 * IndexActivity.currentMember, turns each entry's kcal into a point, styles the chart through
 * buildRenderer and setChartSettings, and adds a chart view that consumes every touch.
 */
package net.tortavia.app.ui;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jk.tortavia.com.cn.R;

import net.hanyou.util.BitmapManager;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryYundongActivity extends BaseActivity {

	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYMultipleSeriesDataset dataset;
	private LinearLayout linearLayout;
	private String dataStr;
	/**
	 * Stays null until a data string parses.
	 */
	private XYSeries series;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yundong_history);
		initView();
	}

	/**
	 * Builds the single cyan renderer that styles the only series; it must stay a single renderer
	 * to match the one series.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style,
			boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		XYSeriesRenderer xtRenderer = new XYSeriesRenderer();
		xtRenderer.setColor(Color.CYAN);
		xtRenderer.setPointStyle(style);
		xtRenderer.setFillPoints(fill);
		xtRenderer.setLineWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));
		xtRenderer.setChartValuesTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, getResources()
						.getDisplayMetrics()));
		xtRenderer.setPointStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics()));
		renderer.addSeriesRenderer(xtRenderer);
		return renderer;
	}

	private void initView() {
		name = (TextView) findViewById(R.id.tvMyname);
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.user));
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"),
				headpic);

		linearLayout = (LinearLayout) findViewById(R.id.chart);
		dataset = new XYMultipleSeriesDataset();

		dataStr = getIntent().getStringExtra("data");
		// Without a data extra, or when the extra fails to parse, no series is added and the chart
		// is drawn empty.
		if (dataStr != null) {
			try {
				JSONArray jsonArray = new JSONArray(dataStr);

				series = new XYSeries("运动卡路里值");
				int len = 0;
				// len caps the line at 31 points; longer arrays are cut to their first 31 entries.
				if (jsonArray.length() > 31)
					len = 31;
				else
					len = jsonArray.length();
				// newest entry first, so it is drawn at the right end
				for (int i = 0; i < len; i++) {
					// x is len - i. With 31 entries, entry 0 goes to x 31 and entry 30 to x 1. A
					// null entry is skipped, and a missing kcal plots 0.
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject != null) {
						series.add((len - i), (float) jsonObject.optDouble(
								"kcal", 0));
					}
				}
				dataset.addSeries(series);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int color = Color.rgb(0xFF, 0xB6, 0X4D);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// x runs 0..32 around the points at 1..31, and y runs 0..10500.
		setChartSettings(renderer, "最近30天", "", 0, 32, 0, 10500, Color.WHITE,
				Color.WHITE);

		chart = ChartFactory.getLineChartView(this, dataset, renderer);
		// consume all touches so the chart cannot be panned or zoomed
		chart.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		linearLayout.addView(chart);
	}

	/**
	 * Uses the same settings as the blood pressure history: 7 numeric labels per axis and margins
	 * of 0, 54dp, 50dp and 16dp.
	 */
	protected void setChartSettings(XYMultipleSeriesRenderer renderer,
			String xTitle, String yTitle, double xMin, double xMax,
			double yMin, double yMax, int axesColor, int labelsColor) {
		renderer.setXTitle(xTitle);
		renderer.setYTitle(yTitle);
		renderer.setXAxisMin(xMin);
		renderer.setXAxisMax(xMax);
		renderer.setYAxisMin(yMin);
		renderer.setYAxisMax(yMax);
		renderer.setAxesColor(axesColor);
		renderer.setLabelsColor(labelsColor);
		renderer.setYLabelsColor(0, labelsColor);
		renderer.setXLabelsColor(labelsColor);
		renderer.setShowGrid(true);
		renderer.setGridColor(Color.WHITE);
		renderer.setXLabels(7);
		renderer.setYLabels(7);
		renderer.setFitLegend(true);
		renderer.setYTitle(yTitle);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setPointSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 3, this.getResources()
						.getDisplayMetrics()));
		renderer.setLegendTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 14, this.getResources()
						.getDisplayMetrics()));
		renderer.setShowLegend(true);
		renderer.setAxisTitleTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 15, this.getResources()
						.getDisplayMetrics()));
		renderer.setChartTitleTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
						.getDisplayMetrics()));
		renderer.setLabelsTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 17, this.getResources()
						.getDisplayMetrics()));
		renderer.setShowGridY(true);
		renderer.setMarginsColor(getResources().getColor(R.color.main));
		renderer.setMargins(new int[] {
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						54, this.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, this.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						16, this.getResources().getDisplayMetrics()), 0 });

	}

	public void back(View view) {
		finish();
	}
}
