/*
 * Reads a list of dates and a JSON string of blood glucose readings from the launching intent, and
 * draws them as a fixed line chart under the current member's name and picture. initView does all
 * the work once, from onCreate. It fills the 7x7 datas grid from the JSON, turns each of the first
 * seven dates into a series of seven points, styles them through buildRenderer and
 * setChartSettings, and adds the chart view to the layout. Both buildRenderer and the series loop
 * stop at min(dateList.size(), 7), which keeps one renderer per series.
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

import java.util.ArrayList;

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

/**
 * Shows the current member's blood glucose history as one line per date in the "date_list" extra,
 * for its first seven dates.
 * Each line has seven points at x 1..7, one per measurement time type, under the text labels set
 * in setChartSettings.
 */
public class HistoryXuetangActivity extends BaseActivity {

	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYMultipleSeriesDataset dataset;
	private LinearLayout linearLayout;
	private ArrayList<String> dateList;
	private String dataStr;
	// rows: days of dateList, columns: measurement time types 1..7
	private float[][] datas = new float[7][7];
	private XYSeries[] series = new XYSeries[7];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xuetang_history);
		// setContentView must run first, since initView looks up tvMyname, iv_headpic and chart in
		// that layout.
		initView();
	}

	/**
	 * Adds one series renderer per date, at most seven, in dateList order, taking colors by the same
	 * index.
	 * Renderers pair with dataset series by position, so this order must match the order initView
	 * adds the series. dateList must be set before this call; when it is null, no renderers are
	 * added.
	 */
	protected XYMultipleSeriesRenderer buildRenderer(int color, PointStyle style,
			boolean fill) {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		int[] colors = new int[] { Color.BLUE, Color.CYAN, Color.MAGENTA,
				Color.DKGRAY, Color.GREEN, Color.RED, Color.YELLOW };
		if (dateList != null) {
			for (int i = 0; i < dateList.size() && i < 7; i++) {
				XYSeriesRenderer xtRenderer = new XYSeriesRenderer();
				xtRenderer.setColor(colors[i]);
				xtRenderer.setPointStyle(style);
				xtRenderer.setFillPoints(fill);
				// Sizes are given in dp and converted to pixels for the screen density, so a 15dp
				// value text is 30px on a density-2.0 display.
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
			}
		}
		return renderer;
	}

	private void initView() {
		name = (TextView) findViewById(R.id.tvMyname);
		// IndexActivity.currentMember is a static map that must already be set; key_name and
		// key_headpic fill the header.
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.user));
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"),
				headpic);

		linearLayout = (LinearLayout) findViewById(R.id.chart);
		dataset = new XYMultipleSeriesDataset();

		// A missing extra leaves dateList null, which gives an empty dataset and a renderer with
		// no series renderers.
		dateList = (ArrayList<String>) getIntent().getSerializableExtra(
				"date_list");
		dataStr = getIntent().getStringExtra("data");
		JSONArray jsonArray = null;
		if (dataStr != null) {
			try {
				// A malformed data string is only logged; jsonArray stays null, so no readings are
				// placed and every line is drawn at zero.
				jsonArray = new JSONArray(dataStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// initdata
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				datas[i][j] = 0;
			}
		}
		// Readings are placed only when exactly seven dates were passed; with fewer, those dates
		// still get lines, but all their points stay 0.
		if (dateList != null && dateList.size() == 7 && jsonArray != null
				&& jsonArray.length() > 0) {
			for (int ii = 0; ii < jsonArray.length(); ii++) {
				JSONObject jsobj = jsonArray.optJSONObject(ii);
				if (jsobj != null) {
					JSONArray dataarr = jsobj.optJSONArray("bloodglucoselist");
					// The row is the position of bg_measure_time in dateList, so the string must
					// equal one of the passed dates exactly; a reading of another date is skipped.
					int inx = dateList.indexOf(jsobj.optString(
							"bg_measure_time", "--"));
					if (inx >= 0 && dataarr != null && dataarr.length() > 0) {
						for (int j = 0; j < dataarr.length(); j++) {
							JSONObject dataobj = dataarr.optJSONObject(j);
							// timetype selects column timetype - 1, so it must lie in 1..7; 0,
							// which is also the default when the key is absent, skips the reading.
							// Example: timetype 3 with bloodglucose 6.1 on the third date sets
							// datas[2][2] = 6.1, drawn at x 3 on that date's line. A later reading
							// for the same date and type overwrites an earlier one.
							int tmptype = dataobj.optInt("timetype", 0);
							if (tmptype != 0)
								datas[inx][tmptype - 1] = (float) dataobj
										.optDouble("bloodglucose", 0);

						}
					}
				}

			}
		}
		// initdata over
		if (dateList != null) {
			for (int i = 0; i < dateList.size() && i < 7; i++) {
				// The date string is the series title and so its legend entry; column j is plotted
				// at x j+1 to line up with text labels 1..7.
				series[i] = new XYSeries(dateList.get(i));
				series[i].add(1, datas[i][0]);
				series[i].add(2, datas[i][1]);
				series[i].add(3, datas[i][2]);
				series[i].add(4, datas[i][3]);
				series[i].add(5, datas[i][4]);
				series[i].add(6, datas[i][5]);
				series[i].add(7, datas[i][6]);
				dataset.addSeries(series[i]);
			}

		}
		int color = Color.rgb(0xFF, 0xB6, 0X4D);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// x runs 0..8 so the points at x 1..7 sit inside the plot; y runs 0..11.
		setChartSettings(renderer, "", "血糖值", 0, 8, 0, 11, Color.WHITE,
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
	 * Sets axis ranges, colors, grid, legend and dp-based text sizes on renderer, then replaces
	 * the numeric x labels with text labels for the seven time types.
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
		renderer.setXLabels(9);
		renderer.setYLabels(6);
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
		// Margins are top, left, bottom, right in pixels converted from dp; the 70dp bottom leaves
		// room for x labels stacked one character per line.
		renderer.setMargins(new int[] {
				0,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						40, this.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						70, this.getResources().getDisplayMetrics()),
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						40, this.getResources().getDisplayMetrics()), 0 });
		// Labels at 0 and 8 are empty so the axis ends carry no text; labels 1..7 match the
		// columns of datas.
		renderer.addXTextLabel(0, "");
		renderer.addXTextLabel(1, "早\n餐\n前");
		renderer.addXTextLabel(2, "早\n餐\n后");
		renderer.addXTextLabel(3, "午\n餐\n前");
		renderer.addXTextLabel(4, "午\n餐\n后");
		renderer.addXTextLabel(5, "晚\n餐\n前");
		renderer.addXTextLabel(6, "晚\n餐\n后");
		renderer.addXTextLabel(7, "睡\n前");
		renderer.addXTextLabel(8, "");
		// With the numeric label count at zero, only the text labels above are drawn on the x
		// axis; this overrides the earlier setXLabels(9).
		renderer.setXLabels(0);
	}

	public void back(View view) {
		finish();
	}
}
