package net.tortavia.app.ui;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import jk.tortavia.com.cn.R;

import net.tortavia.app.AppContext;

import org.json.JSONObject;

/**
 * Holds the member the history charts show (key_name, key_headpic, key_userid): the first member
 * of the logged-in user's family, filled when this screen starts.
 */
public class IndexActivity extends Activity {
	static Map<String, String> currentMember = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plain);
		final AppContext app = (AppContext) getApplication();
		new Thread() {
			public void run() {
				JSONObject family = MyFamily.loadFamily(app);
				if (family != null && family.optBoolean("type", false)) {
					JSONObject member = family.optJSONArray("memArray").optJSONObject(0);
					Map<String, String> map = new HashMap<String, String>();
					map.put("key_name", member.optString("fs_name", member.optString("mem_mobile")));
					map.put("key_headpic", member.optString("mem_headpic"));
					map.put("key_userid", member.optString("mem_userid"));
					currentMember = map;
				}
			}
		}.start();
	}
}
