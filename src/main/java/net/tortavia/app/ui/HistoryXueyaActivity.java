/*
 * Shows the current member's blood pressure as two lines, systolic and diastolic, of up to 30
 * readings taken either from a JSON string in the intent or from a server request. initView picks
 * the source by the "hand" extra. When it is set, initView shows a spinner and calls loadData,
 * whose response callback dismisses the spinner and hands the returned jsonarray to initData;
 * otherwise it passes the "data" extra straight to initData. initData is the one place that builds
 * the dataset, styles it and adds the chart view, so no chart appears until it runs.
 */
package net.tortavia.app.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;

import java.util.HashMap;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;
import net.hanyou.util.BitmapManager;
import net.hanyou.util.Util;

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

public class HistoryXueyaActivity extends BaseActivity {

	private TextView name;
	private ImageView headpic;
	private BitmapManager manager;
	private GraphicalView chart;
	private XYMultipleSeriesRenderer renderer;
	private XYMultipleSeriesDataset dataset;
	private LinearLayout linearLayout;
	private String dataStr;
	/**
	 * Index 0 holds bp_sbp values and index 1 holds bp_dbp values; buildRenderer's renderers pair
	 * with them in that order.
	 */
	private XYSeries[] serieses;
	private ProgressDialog mProgressDialog;
	/**
	 * The start and end of the range sent to the server in hand mode; they are only set from the
	 * intent.
	 */
	private String startTime = "", endTime = "";
	private AppContext mAppContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xueya_history);
		initView();
	}

	/**
	 * Builds two series renderers, cyan then blue, which pair with the dataset series by position:
	 * cyan styles serieses[0] and blue styles serieses[1].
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
		xtRenderer = new XYSeriesRenderer();
		xtRenderer.setColor(Color.BLUE);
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
		// mAppContext must be set before loadData, which takes the login uid from it and sends the
		// request through it.
		mAppContext = (AppContext) getApplicationContext();
		name = (TextView) findViewById(R.id.tvMyname);
		name.setText(IndexActivity.currentMember.get("key_name"));
		manager = new BitmapManager(BitmapFactory.decodeResource(
				getResources(), R.drawable.user));
		headpic = (ImageView) findViewById(R.id.iv_headpic);
		manager.loadBitmap(IndexActivity.currentMember.get("key_headpic"),
				headpic);

		linearLayout = (LinearLayout) findViewById(R.id.chart);

		Intent intent = getIntent();
		// With no intent, nothing is loaded and no chart is added.
		if (intent != null) {
			// "hand": load the given time range from the server instead of using passed data
			boolean isHand = intent.getBooleanExtra("hand", false);
			if (isHand) {
				startTime = intent.getStringExtra("start");
				endTime = intent.getStringExtra("end");
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("加载中...");
				// The dialog cannot be cancelled by the system, so onKeyDown handles back while it
				// shows.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.show();
				loadData();
			} else {
				// A null or malformed data string still reaches initData, which then draws an
				// empty chart.
				dataStr = intent.getStringExtra("data");
				initData(dataStr);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean stat;
		// Back while the spinner shows closes it and consumes the key, so the activity stays open.
		// The pending request is not cancelled, so its response can still draw the chart. Any
		// other key, or back with no spinner, goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && mProgressDialog != null
				&& mProgressDialog.isShowing()) {
			stat = true;
			mProgressDialog.dismiss();
		} else
			stat = super.onKeyDown(keyCode, event);
		return stat;
	}

	private void loadData() {
		// Request parameters are the logged-in user, the member whose data is shown (key_userid of
		// currentMember), and the start and end of the range from the intent.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("action", "getbpdatalist");
		hashMap.put("userid", String.valueOf(mAppContext.getLoginUid()));
		hashMap.put("foruserid",
				IndexActivity.currentMember.get("key_userid"));
		hashMap.put("starttime", startTime);
		hashMap.put("endtime", endTime);

		mAppContext
				.httpGet(
						"http://health.example/action/json_201411/bloodpressure.jsp",
						hashMap, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject obj) {
								// Each delivered response dismisses the spinner before its result
								// is checked.
								HistoryXueyaActivity.this.mProgressDialog
										.dismiss();
								if (obj != null) {
									// type true marks success; a missing type counts as failure
									// and shows msg, or the default message when msg is absent.
									if (obj.optBoolean("type", false)) {
										JSONArray jsonArray = obj
												.optJSONArray("jsonarray");
										if (jsonArray != null
												&& jsonArray.length() > 0) {
											// The array is turned back into a string because
											// initData parses a string, the same form as the data
											// extra.
											initData(jsonArray.toString());
										} else {
											Util.toastS(
													HistoryXueyaActivity.this,
													"无数据");
										}
									} else
										Util.toastS(
												HistoryXueyaActivity.this,
												obj.optString("msg",
														"系统繁忙，请稍后重试"));
								} else
									Util.toastS(HistoryXueyaActivity.this,
											"未知错误");

							}
						});
	}

	/**
	 * Builds a fresh dataset from a JSON array string and adds a new chart view to the layout each
	 * time it runs. On null or unparsable input the dataset has no series, yet an empty chart is
	 * still added.
	 */
	private void initData(String data) {
		dataset = new XYMultipleSeriesDataset();
		if (data != null) {
			try {
				JSONArray jsonArray = new JSONArray(data);

				serieses = new XYSeries[2];

				serieses[0] = new XYSeries("血压高压值");
				serieses[1] = new XYSeries("血压低压值");

				int len = 0;
				if (jsonArray.length() > 30)
					len = 30;
				else
					len = jsonArray.length();
				// newest entry first, so it is drawn at the right end
				for (int i = 0; i < len; i++) {
					// x is len - i. With 5 entries, entry 0 goes to x 5 and entry 4 to x 1; with
					// 40 entries, only the first 30 are used, at x 30 down to 1. A null entry
					// leaves its x empty, and a missing bp_sbp or bp_dbp plots 0.
					JSONObject jsonObject = jsonArray.optJSONObject(i);
					if (jsonObject != null) {
						serieses[0].add((len - i), (float) jsonObject
								.optDouble("bp_sbp", 0));
						serieses[1].add((len - i), (float) jsonObject
								.optDouble("bp_dbp", 0));
					}
				}
				// Series are added in index order so the cyan renderer styles systolic and the
				// blue renderer styles diastolic.
				dataset.addSeries(serieses[0]);
				dataset.addSeries(serieses[1]);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		int color = Color.rgb(0xFF, 0xB6, 0X4D);
		PointStyle style = PointStyle.CIRCLE;
		renderer = buildRenderer(color, style, true);
		// x runs 0..32 to leave a blank slot at each end of the points at 1..30; y runs 50..220.
		setChartSettings(renderer, "最近30次", "", 0, 32, 50, 220, Color.WHITE,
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
	 * Uses the same axis, grid, legend and dp text settings as the glucose history, but with 7
	 * numeric labels on each axis and no text labels.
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
		// Margins are top, left, bottom, right: 0, 54dp, 50dp and 16dp, each converted to pixels.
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
