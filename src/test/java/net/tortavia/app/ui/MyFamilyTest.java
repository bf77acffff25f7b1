/*
 * Runs MyFamily against HttpStandIn with uid 1001 logged in, checking weather, task card and sport
 * figures from its fragments. setUp keeps first, the first member of the first family in the
 * store, which tests edit before start() so the screen's fetch sees the change. Data arrives
 * asynchronously, so each test awaits visible text before asserting. text() yields "" for an
 * absent view, so those awaits can poll before a fragment's layout exists.
 */
package net.tortavia.app.ui;

import static net.tortavia.app.ui.FamilyTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import jk.tortavia.com.cn.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.HttpStandIn;

/** MyFamily with FragmentShenghuo (weather, task) and FragmentShuifen (sport), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyFamilyTest {
	/**
	 * org.json returns the contained object, so edits here change the store itself.
	 */
	private JSONObject first;

	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		HttpStandIn.reset();
		login(1001);
		first = HttpStandIn.store().getJSONArray("families").getJSONObject(0).getJSONArray("memArray")
				.getJSONObject(0);
	}

	@Test
	public void shenghuoShowsTheMembersWeatherLowToHighAndTheTaskCard() throws Exception {
		first.put("mem_province", 10102); // 上海: 9℃ then 4℃
		Activity a = start();
		// Weather loads asynchronously, so the test waits until the temperature has text.
		await(() -> text(a, R.id.family_tv_temperature).length() > 0);
		assertEquals(" 上海", text(a, R.id.family_tv_city));
		// The low value comes first, even though the store lists 9 before 4.
		assertEquals("4℃~9℃", text(a, R.id.family_tv_temperature));
		assertEquals("东北风，风力2级", text(a, R.id.family_tv_wind));
		await(() -> text(a, R.id.family_tv_mission_title).length() > 0);
		assertEquals("刘燕的血压偏高，提醒她按时服药", text(a, R.id.family_tv_mission_content));
		// A fresh task shows only the "now" button.
		assertEquals(View.GONE, a.findViewById(R.id.family_btn_later).getVisibility());
	}

	@Test
	public void taskButtonsSendOpttaskAndReload() throws Exception {
		Activity a = start();
		await(() -> text(a, R.id.family_tv_mission_title).length() > 0);
		a.findViewById(R.id.family_btn_now).performClick(); // go now: dials, then opt 2
		// After opt_type 2 the later button comes back labelled "还没有".
		await(() -> text(a, R.id.family_btn_later).equals("还没有"));
		assertTrue(HttpStandIn.requests().toString().contains("opt_type=2"));
		a.findViewById(R.id.family_btn_later).performClick(); // not yet: opt 0
		// opt_type 0 returns the card to its first state, with the later button hidden again.
		await(() -> a.findViewById(R.id.family_btn_later).getVisibility() == View.GONE);
		a.findViewById(R.id.family_btn_now).performClick();
		// Pressing now a second time leaves the now button reading "完成了", and a further press
		// sends the finishing opt_type 1.
		await(() -> text(a, R.id.family_btn_now).equals("完成了"));
		a.findViewById(R.id.family_btn_now).performClick(); // done: opt 1
		await(() -> text(a, R.id.family_tv_mission_content).equals("完成关爱分享！"));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The store keeps the last opt_type sent, which is 1.
		assertEquals(1, HttpStandIn.store().getJSONObject("tasks").getJSONObject("1001").getInt("opt_type"));
	}

	@Test
	public void marketTaskOpensThePageWithTheUserId() throws Exception {
		// With jump_type 3 the now button opens a page instead of dialling.
		HttpStandIn.store().getJSONObject("tasks").getJSONObject("1001").put("jump_type", 3);
		Activity a = start();
		await(() -> text(a, R.id.family_tv_mission_title).length() > 0);
		a.findViewById(R.id.family_btn_now).performClick();
		// The page's address travels in the "http" extra, and its userid parameter is the
		// logged-in uid.
		String page = shadowOf(a).getNextStartedActivity().getStringExtra("http");
		assertEquals("1001", Uri.parse(page).getQueryParameter("userid"));
	}

	@Test
	public void shuifenShowsSportToOneDecimal() throws Exception {
		// The third shujuArr entry is the one shown, and 3.456 appears as 3.5.
		first.getJSONArray("shujuArr").getJSONObject(2).put("distance", 3.456);
		Activity a = start();
		await(() -> text(a, R.id.family_sports_tv_steps).equals("8650"));
		assertEquals("3.5", text(a, R.id.family_sports_tv_distance));
		assertEquals("312.5", text(a, R.id.family_sports_tv_kcal));
		assertEquals("12-14 21:00", text(a, R.id.family_sports_tv_time));
	}

	@Test
	public void shuifenShowsDashesWithoutSportData() throws Exception {
		first.put("shujuArr", new JSONArray());
		Activity a = start();
		// The test waits on the weather so that loading has run before the dashes are read.
		await(() -> text(a, R.id.family_tv_temperature).length() > 0);
		for (int id : new int[] { R.id.family_sports_tv_steps, R.id.family_sports_tv_distance,
				R.id.family_sports_tv_kcal, R.id.family_sports_tv_time }) {
			assertEquals("--", text(a, id));
		}
	}

	@Test
	public void refusedFamilyToastsItsMessage() throws Exception {
		// Overrides setUp's uid before the screen is built; HttpStandIn refuses 9999.
		login(9999);
		start();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有家庭数据", ShadowToast.getTextOfLatestToast());
	}

	private static void login(int uid) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("login_uid", uid).commit();
	}

	private static Activity start() {
		// No extras are given, so the screen relies only on the stored login_uid.
		return Robolectric.buildActivity(MyFamily.class).setup().get();
	}

	private static String text(Activity a, int id) {
		TextView view = a.findViewById(id);
		// A missing view yields "" instead of throwing, so awaits can poll early.
		return view == null ? "" : view.getText().toString();
	}

}
