/*
 * Renders each history screen's chart at a fixed W x H onto a Canvas subclass that records every
 * drawCircle as colour, x and y. Markers are checked against pixel positions that drew() derives
 * from data values, using the margins and axis ranges each screen sets up. setUp resets
 * HttpStandIn, logs in uid 1001 and fills the static IndexActivity.currentMember, which the
 * screens' header reads and which member() and fetch() overwrite. The blood-pressure screen with
 * the "hand" extra fetches its list over HTTP behind a ProgressDialog, while the other cases draw
 * what the "data" extra holds.
 */
package net.tortavia.app.ui;

import static net.tortavia.app.ui.FamilyTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import javax.imageio.ImageIO;
import jk.tortavia.com.cn.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HttpStandIn;

/** The three history charts, drawn on a canvas that keeps the point markers. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
	/**
	 * chart() lays the view out at exactly this size and drew() maps values with the same numbers,
	 * so the two must stay in step.
	 */
	private static final int W = 720, H = 400; // wide enough for a one-row legend
	// left, bottom, right margins in dp, then x max, y min, y max, as each screen sets its chart up
	private static final double[] XUETANG = { 40, 70, 40, 8, 0, 11 }, XUEYA = { 54, 50, 16, 32, 50, 220 },
			YUNDONG = { 54, 50, 16, 32, 0, 10500 };

	@Before
	public void setUp() {
		HttpStandIn.start();
		HttpStandIn.reset();
		// commit writes synchronously, so the uid is stored before an activity is created.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("login_uid", 1001).commit();
		// By the tests below, the blood-pressure list for userid 1001 has data, 1004 is empty and
		// 9999 is refused.
		member("1001");
	}

	@Test
	public void glucoseDrawsOneLinePerDateOverTheSevenSlots() throws Exception {
		ArrayList<String> dates = new ArrayList<String>(Arrays.asList("12-08", "12-09", "12-10", "12-11", "12-12",
				"12-13", "12-14"));
		JSONArray data = new JSONArray();
		for (int i = 6; i >= 0; i--) { // rows follow the date, not the order of the list
			JSONArray list = new JSONArray();
			for (int k = 1; k <= 7; k++) {
				// Each value is distinct per date and slot: for date index 2 and slot 3 it is 1 +
				// 2.8 + 0.3 = 4.1. All values run from 1.1 to 10.1, inside XUETANG's y range of 0
				// to 11.
				list.put(new JSONObject().put("timetype", k).put("bloodglucose", 1 + 1.4 * i + 0.1 * k));
			}
			data.put(new JSONObject().put("bg_measure_time", dates.get(i)).put("bloodglucoselist", list));
		}
		data.put(new JSONObject().put("bg_measure_time", "12-15") // a date not listed is left out
				.put("bloodglucoselist", new JSONArray().put(new JSONObject().put("timetype", 1).put("bloodglucose", 9))));
		List<double[]> chart = chart(start(HistoryXuetangActivity.class,
				new Intent().putExtra("date_list", dates).putExtra("data", data.toString())));
		// Colour follows the date's index in date_list, so the first date is blue and the seventh
		// is yellow.
		int[] colors = { Color.BLUE, Color.CYAN, Color.MAGENTA, Color.DKGRAY, Color.GREEN, Color.RED, Color.YELLOW };
		for (int i = 0; i < 7; i++) {
			for (int k = 1; k <= 7; k++) {
				// The slot number k is the x value, on an axis whose maximum is 8.
				assertTrue(dates.get(i) + " slot " + k, drew(chart, colors[i], XUETANG, k, 1 + 1.4 * i + 0.1 * k));
			}
		}
		dates.add("12-15"); // past seven dates the first seven are drawn flat
		// With no "data" extra every value is 0, so the seventh colour lands at slot 7 on the
		// bottom edge, pixel y H - bottom.
		chart = chart(start(HistoryXuetangActivity.class, new Intent().putExtra("date_list", dates)));
		assertTrue(drew(chart, Color.YELLOW, XUETANG, 7, 0));
	}

	@Test
	public void bloodPressureWithHandFetchesTheListBehindALoadingDialog() throws Exception {
		Activity a = fetch("1001");
		assertTrue(HttpStandIn.requests().toString().contains("action=getbpdatalist"));
		assertTrue(HttpStandIn.requests().toString().contains("foruserid=1001"));
		assertTrue(HttpStandIn.requests().toString().contains("starttime=2026-12-11"));
		JSONArray list = HttpStandIn.store().getJSONObject("bp").getJSONArray("1001"); // 12-14 down to 12-10
		List<double[]> chart = chart(a);
		// Entry 1 is drawn at x 3 and entry 3 at x 1, so the newest date in range sits on the
		// right.
		for (int i = 1; i <= 3; i++) { // only 12-13 to 12-11 lie in the range
			assertTrue(drew(chart, Color.CYAN, XUEYA, 4 - i, list.getJSONObject(i).getDouble("bp_sbp")));
			assertTrue(drew(chart, Color.BLUE, XUEYA, 4 - i, list.getJSONObject(i).getDouble("bp_dbp")));
		}
		// Exactly three systolic markers means list entries 0 and 4, which fall outside start and
		// end, are not drawn.
		assertEquals(3, chart.stream().filter(p -> (int) p[0] == Color.CYAN).count());
	}

	@Test
	public void bloodPressureEmptyListToastsNoData() throws Exception {
		Activity a = fetch("1004");
		assertEquals("无数据", ShadowToast.getTextOfLatestToast());
		// chart() is not used here because it takes the box's last child, and an empty box has
		// none.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.chart)).getChildCount());
	}

	@Test
	public void bloodPressureRefusalToastsItsMessage() throws Exception {
		fetch("9999");
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bloodPressureWithoutHandDrawsTheGivenData() throws Exception {
		String data = "[{\"bp_sbp\":140,\"bp_dbp\":90},{\"bp_sbp\":120,\"bp_dbp\":70}]";
		// Without "hand" the screen draws the JSON from the extra as it is.
		List<double[]> chart = chart(start(HistoryXueyaActivity.class, new Intent().putExtra("data", data)));
		// The first entry is drawn at x 2 and the second at x 1, so the order of the array is
		// reversed on the axis.
		assertTrue(drew(chart, Color.CYAN, XUEYA, 2, 140));
		assertTrue(drew(chart, Color.BLUE, XUEYA, 1, 70));
		assertTrue(HttpStandIn.requests().isEmpty());
	}

	@Test
	public void sportDrawsKcalPerDay() throws Exception {
		String data = "[{\"kcal\":3200},{\"kcal\":5100},{\"kcal\":800}]";
		List<double[]> chart = chart(start(HistoryYundongActivity.class, new Intent().putExtra("data", data)));
		// One cyan marker per entry, with the first entry at x 3 and the last at x 1.
		assertEquals(3, chart.size());
		assertTrue(drew(chart, Color.CYAN, YUNDONG, 3, 3200));
		assertTrue(drew(chart, Color.CYAN, YUNDONG, 2, 5100));
		assertTrue(drew(chart, Color.CYAN, YUNDONG, 1, 800));
	}

	@Test
	public void headerShowsTheMemberIndexActivityPicksAndBackFinishes() throws Exception {
		File pic = File.createTempFile("head", ".png");
		// The 13 x 7 size makes the loaded bitmap recognisable by its width.
		ImageIO.write(new BufferedImage(13, 7, BufferedImage.TYPE_INT_RGB), "png", pic);
		HttpStandIn.store().getJSONArray("families").getJSONObject(0).getJSONArray("memArray").getJSONObject(0)
				.put("mem_headpic", pic.toURI().toString());
		// An empty map means the await below only passes once IndexActivity has filled in key_name
		// itself.
		IndexActivity.currentMember = new HashMap<String, String>();
		Robolectric.buildActivity(IndexActivity.class).setup();
		await(() -> IndexActivity.currentMember.containsKey("key_name"));
		Activity a = start(HistoryYundongActivity.class, new Intent());
		TextView name = a.findViewById(R.id.tvMyname);
		assertEquals("张伟", name.getText().toString());
		ImageView head = a.findViewById(R.id.iv_headpic);
		// The head picture loads asynchronously from the file URI, so the test polls until the
		// bitmap has arrived.
		await(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 13);
		((ViewGroup) name.getParent()).getChildAt(0).performClick();
		assertTrue(a.isFinishing());
	}

	/**
	 * Replaces the whole static map, so nothing from an earlier test or from IndexActivity
	 * remains.
	 */
	private static void member(String userid) {
		IndexActivity.currentMember = new HashMap<String, String>();
		IndexActivity.currentMember.put("key_name", "张伟");
		IndexActivity.currentMember.put("key_headpic", "");
		IndexActivity.currentMember.put("key_userid", userid);
	}

	/** The blood-pressure screen with "hand" for userid, after its loading dialog has closed. */
	private static Activity fetch(String userid) throws Exception {
		member(userid);
		Activity a = start(HistoryXueyaActivity.class, new Intent().putExtra("hand", true)
				.putExtra("start", "2026-12-11").putExtra("end", "2026-12-13"));
		// The latest dialog must be the ProgressDialog shown while fetching; once it is dismissed,
		// the response has been handled.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		await(() -> !dialog.isShowing());
		return a;
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setClass changes and returns the same intent, and setup() takes the activity through
		// create, start and resume.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}


	/** The point markers (colour, x, y) the screen's chart draws at W x H. */
	private static List<double[]> chart(Activity a) {
		LinearLayout box = a.findViewById(R.id.chart);
		// The chart is taken to be the box's last child.
		View chart = box.getChildAt(box.getChildCount() - 1);
		chart.measure(MeasureSpec.makeMeasureSpec(W, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(H, MeasureSpec.EXACTLY));
		chart.layout(0, 0, W, H);
		List<double[]> points = new ArrayList<double[]>();
		// Only circles are recorded, so any lines, text and other shapes drawn on this bitmap-less
		// canvas are dropped.
		chart.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				// Storing the colour as a double is exact, since a double holds every int, so the
				// (int) casts in drew() and the count above recover it.
				points.add(new double[] { paint.getColor(), cx, cy });
			}
		});
		return points;
	}

	/** Whether a marker of color was drawn at data point (x, y) of a chart set up as axes says (top margin 0). */
	private static boolean drew(List<double[]> points, int color, double[] axes, double x, double y) {
		float d = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
		// Margins are given in dp and truncated to whole pixels, as the casts show.
		int left = (int) (axes[0] * d), bottom = (int) (axes[1] * d), right = (int) (axes[2] * d);
		// At density 1 on XUEYA, x 3 gives 54 + 3 / 32 * (720 - 54 - 16) = 114.94.
		float px = left + (float) (x / axes[3]) * (W - left - right);
		// The top margin is 0, so y max maps to pixel 0. At density 1, y 140 on XUEYA gives 400 -
		// 50 - (90 / 170) * 350 = 164.71.
		float py = H - bottom - (float) ((y - axes[4]) / (axes[5] - axes[4])) * (H - bottom);
		for (double[] p : points) {
			// The colour must match exactly, and the position must be within 1 pixel on each axis.
			if ((int) p[0] == color && Math.abs(p[1] - px) < 1 && Math.abs(p[2] - py) < 1) {
				return true;
			}
		}
		return false;
	}
}
