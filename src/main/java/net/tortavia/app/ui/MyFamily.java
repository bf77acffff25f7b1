package net.tortavia.app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.HashMap;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;
import net.hanyou.util.Util;
import net.velsaro.app.widget.FragmentShenghuo;
import net.velsaro.app.widget.FragmentShuifen;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family page of the first member: weather and task (FragmentShenghuo), sport (FragmentShuifen).
 */
public class MyFamily extends FragmentActivity {
	public static JSONObject currentMember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_family);
		final AppContext app = (AppContext) getApplication();
		new Thread() {
			public void run() {
				final JSONObject family = loadFamily(app);
				runOnUiThread(new Runnable() {
					public void run() {
						show(family);
					}
				});
			}
		}.start();
	}

	private void show(JSONObject family) {
		if (family == null || !family.optBoolean("type", false)) {
			Util.toastS(this, family == null ? getString(R.string.load_failed) : family.optString("msg"));
			return;
		}
		currentMember = family.optJSONArray("memArray").optJSONObject(0);
		String sport = null;
		JSONArray data = currentMember.optJSONArray("shujuArr");
		for (int i = 0; data != null && i < data.length(); i++) {
			if ("sport".equals(data.optJSONObject(i).optString("type"))) {
				sport = data.optJSONObject(i).toString();
			}
		}
		getSupportFragmentManager().beginTransaction()
				.add(R.id.my_family_fl_shenghuo, FragmentShenghuo.newInstance(family.toString()))
				.add(R.id.my_family_fl_shuifen, FragmentShuifen.newInstance(sport)).commit();
	}

	/** The logged-in user's family as Family loads it (cached), or null when it fails. */
	static JSONObject loadFamily(AppContext app) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("action", "getUserFamilySelf");
		params.put("userid", app.getLoginUid());
		params.put("pic", "all");
		try {
			return app.getJSONObject("getUserFamilySelf" + app.getLoginUid(),
					"http://health.example/action/json/yishihu.jsp", false, params);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
