package net.tortavia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import jk.tortavia.com.cn.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws the glucose history chart as the screen lays it out into target/history-chart.png, with
 * Robolectric's native graphics (Linux x86-64 and macOS only, so not part of the suite). Run:
 * mvn -q test -Dtest=HistoryChartPng
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryChartPng {
	@Test
	public void draw() throws Exception {
		ArrayList<String> dates = new ArrayList<String>(Arrays.asList("2026-12-08", "2026-12-09", "2026-12-10",
				"2026-12-11", "2026-12-12", "2026-12-13", "2026-12-14"));
		JSONArray data = new JSONArray();
		for (int i = 0; i < 7; i++) {
			JSONArray list = new JSONArray();
			for (int k = 1; k <= 7; k++) {
				list.put(new JSONObject().put("timetype", k).put("bloodglucose", 4.2 + (k % 2) * 2.5 + i * 0.4));
			}
			data.put(new JSONObject().put("bg_measure_time", dates.get(i)).put("bloodglucoselist", list));
		}
		IndexActivity.currentMember.put("key_name", "张伟");
		Activity a = Robolectric.buildActivity(HistoryXuetangActivity.class, new Intent()
				.putExtra("date_list", dates).putExtra("data", data.toString())).setup().visible().get();
		ViewGroup box = a.findViewById(R.id.chart);
		View chart = box.getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(((ColorDrawable) box.getBackground()).getColor());
		chart.draw(canvas);
		try (FileOutputStream out = new FileOutputStream("target/history-chart.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
