/*
 * Exercises the Family screen against the data held by HttpStandIn. Each test resets HttpStandIn,
 * logs in as uid 1001 through the default SharedPreferences and clears Family's static current
 * member. start then builds the activity and waits for a member name. Results are awaited by
 * idling the main looper between short real sleeps, and count reads HttpStandIn's request log to
 * tell cached data from fetched data. Private Family fields, such as the face resource and the
 * popup windows, are read by reflection.
 */
package net.tortavia.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import jk.tortavia.com.cn.R;
import net.tortavia.app.AppContext;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
	/**
	 * The application is cast to AppContext so that onlyAcceptedRepliesAreCached can call its
	 * getJSONObject directly.
	 */
	private final AppContext app = (AppContext) RuntimeEnvironment.getApplication();
	private ActivityController<Family> controller;
	private Family family;

	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		HttpStandIn.reset();
		login(1001);
		// currentMember is static, so without this reset a member picked in one test would be
		// shown first in the next.
		Field member = Family.class.getDeclaredField("currentMember");
		member.setAccessible(true);
		member.set(null, null);
	}

	private void login(int uid) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("login_uid", uid).commit();
	}

	/** Family as the app starts it (the one before it closed), once the first member is shown. */
	private void start() {
		// Any earlier activity is paused, stopped and destroyed first, so a second start opens
		// Family as after a close, keeping only state that outlives the instance.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(Family.class).setup();
		family = controller.get();
		await(() -> text(R.id.family_menber_txt_name).length() > 0);
	}

	static void await(BooleanSupplier done) {
		// Runs at most 400 rounds of idle plus a 25 ms sleep, about ten seconds, after which the
		// condition is asserted.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue(done.getAsBoolean());
	}

	static long count(String part) {
		// Matches substrings over every logged request, so a part such as "opt_type=2" counts any
		// request that carries it.
		return HttpStandIn.requests().stream().filter(r -> r.contains(part)).count();
	}

	private String text(int id) {
		return ((TextView) family.findViewById(id)).getText().toString();
	}

	private int face() {
		try {
			return (Integer) field("currentImgRes");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private float padLeft() {
		// The tests read this weight as the face's horizontal offset: a drag to x = 450 sets it to
		// 450.
		return ((LinearLayout.LayoutParams) family.findViewById(R.id.family_txt_happy_left).getLayoutParams()).weight;
	}

	private int cards() {
		return ((LinearLayout) family.findViewById(R.id.family_ll_container)).getChildCount();
	}

	private Object field(String name) throws Exception {
		Field f = Family.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(family);
	}

	@Test
	public void showsFirstMemberWithFaceAndOneCardPerShownType() {
		// The per-user flag key is the uid followed by service_sports_on. With it off, the steps
		// card must be absent, leaving three cards.
		app.getSharedPreferences("user_data", 0).edit().putBoolean("1001service_sports_on", false).commit();
		start();
		assertEquals("张伟", text(R.id.family_menber_txt_name));
		assertEquals(R.drawable.xingfen1, face());
		assertEquals(0f, padLeft(), 0);
		assertEquals(3, cards());
		assertEquals("118", text(R.id.remind_tv_sbp));
		assertEquals("5.6", text(R.id.remind_tv_bloodglucose));
		assertEquals("7.8", text(R.id.remind_tv_total));
		assertNull(family.findViewById(R.id.remind_tv_steps));
	}

	@Test
	public void refusedAnswerToastsItsMessageAndNoAnswerToastsLoadFailed() throws Exception {
		// uid 9999 gets a refusal whose message must be toasted. With families replaced by 0 in
		// the store, the load_failed string must be toasted instead.
		login(9999);
		Robolectric.buildActivity(Family.class).setup();
		await(() -> ShadowToast.showedToast("没有家庭数据"));
		login(1001);
		HttpStandIn.store().put("families", 0);
		Robolectric.buildActivity(Family.class).setup();
		await(() -> ShadowToast.showedToast(app.getString(R.string.load_failed)));
	}

	@Test
	public void cachedFamilyShowsWithoutRequestAndRefreshesOnPullAgeAndBroadcast() throws Exception {
		start();
		// A second start while the cached reply is still fresh issues no new request.
		assertEquals(1, count("getUserFamilySelf"));
		start();
		assertEquals(1, count("getUserFamilySelf"));
		View pull = family.findViewById(R.id.family_pull_scroll_view);
		// Down at y 10, a move to y 300, then up: a pull of 290 px that must cause one more
		// request and end with the scroll view's first child hidden.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_UP, 300 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		await(() -> count("getUserFamilySelf") == 2 && ((ViewGroup) pull).getChildAt(0).getVisibility() == View.GONE);
		// With the cache entry removed (its key is the action name plus the uid), the broadcast
		// with action 131080 must fetch again and store the reply anew.
		app.getSharedPreferences("json_cache", 0).edit().remove("getUserFamilySelf1001").commit();
		family.sendBroadcast(new Intent("jk.tortavia.com.cn.PROFILE").putExtra("action", 131080));
		await(() -> count("getUserFamilySelf") == 3
				&& app.getSharedPreferences("json_cache", 0).contains("getUserFamilySelf1001"));
		String cached = app.getSharedPreferences("json_cache", 0).getString("getUserFamilySelf1001", null);
		// The cached reply's refresh_time is moved 43300 seconds into the past, after which a
		// fresh start must request again.
		JSONObject old = new JSONObject(cached).put("refresh_time", System.currentTimeMillis() / 1000 - 43300);
		app.getSharedPreferences("json_cache", 0).edit().putString("getUserFamilySelf1001", old.toString()).commit();
		start();
		await(() -> count("getUserFamilySelf") == 4);
	}

	@Test
	public void draggedFaceChangesByBandAndReturnsOnRelease() {
		start();
		View face = family.findViewById(R.id.family_img_happy);
		// Trace: a down at x 0 and a move to x 450 give the wuliao1 face and an offset of 450.
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 450, 0, 0));
		assertEquals(R.drawable.wuliao1, face());
		assertEquals(450f, padLeft(), 0);
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 450, 0, 0));
		assertEquals(450f, padLeft(), 0); // a finger held still leaves the face where it is
		// On release the face animates back to offset 0 and the xingfen1 face returns.
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 450, 0, 0));
		await(() -> padLeft() == 0f);
		assertEquals(R.drawable.xingfen1, face());
	}

	@Test
	public void menuListsMembersSwitchesPageAndFollowsMenuAndBackKeys() {
		start();
		ListView list = (ListView) family.findViewById(R.id.family_listview);
		// The list holds four rows, one per member of the stored family.
		assertEquals(4, list.getAdapter().getCount());
		// The menu key sets MainHost.needBackKey, and picking a row or pressing back clears it.
		family.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(MainHost.needBackKey);
		// Row 1 (id 1002) shows that member with the fennu1 face and offset 675. Row 3 (id 1004)
		// shows the empty view.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1002);
		assertFalse(MainHost.needBackKey);
		assertEquals("刘燕", text(R.id.family_menber_txt_name));
		assertEquals(R.drawable.fennu1, face());
		assertEquals(675f, padLeft(), 0);
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 1004);
		assertNotNull(family.findViewById(R.id.empty_ll_container));
		family.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(MainHost.needBackKey);
		family.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(MainHost.needBackKey);
		// Volume up is not handled, so onKeyDown returns false.
		assertFalse(family.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}

	@Test
	public void memberWithoutHealthDataShowsEmptyViewAndMarketTaskGetsTheUserId() throws Exception {
		// Removing the first member's shujuArr brings up the empty view. With jump_type 3, the
		// task button opens a page whose http extra carries userid 1001.
		HttpStandIn.store().getJSONArray("families").getJSONObject(0).getJSONArray("memArray").getJSONObject(0)
				.remove("shujuArr");
		HttpStandIn.store().getJSONObject("tasks").getJSONObject("1001").put("jump_type", 3);
		start();
		assertNotNull(family.findViewById(R.id.empty_ll_container));
		await(() -> text(R.id.family_tv_mission_title).length() > 0);
		family.findViewById(R.id.family_btn_now).performClick();
		Intent page = shadowOf(family).getNextStartedActivity();
		assertEquals("1001", Uri.parse(page.getStringExtra("http")).getQueryParameter("userid"));
	}

	@Test
	public void weatherOfMemberCityAndChosenCitySavedInStandIn() throws Exception {
		start();
		// The weather for the first member's city shows first. Item 2 of the first dialog leads to
		// a city list, whose item 1 is picked.
		await(() -> text(R.id.family_tv_temperature).equals("-3℃~6℃"));
		assertEquals("北京 ", text(R.id.family_tv_city));
		family.findViewById(R.id.family_tv_city).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("深圳", cities.getListView().getAdapter().getItem(1));
		shadowOf(cities).clickOnItem(1);
		await(() -> text(R.id.family_tv_temperature).equals("18℃~23℃") && ShadowToast.showedToast("修改成功"));
		assertEquals("深圳 ", text(R.id.family_tv_city));
		// The choice must also be saved in the store on the first member, as province 10128, city
		// 6 and area 1.
		JSONObject member = HttpStandIn.store().getJSONArray("families").getJSONObject(0).getJSONArray("memArray")
				.getJSONObject(0);
		assertEquals(10128, member.getInt("mem_province"));
		assertEquals(6, member.getInt("mem_city"));
		assertEquals(1, member.getInt("mem_area"));
	}

	@Test
	public void taskButtonsSendOptTaskAndReloadTheCard() {
		start();
		await(() -> family.findViewById(R.id.family_tv_mission_title) != null
				&& text(R.id.family_tv_mission_title).equals("给妈妈打个电话"));
		// The now button dials the task's number and sends opt_type=2, and the card reloads with a
		// not-yet button.
		family.findViewById(R.id.family_btn_now).performClick();
		assertEquals("tel:13800000001", shadowOf(family).getNextStartedActivity().getData().toString());
		await(() -> family.findViewById(R.id.family_btn_notyet) != null);
		assertEquals(1, count("opt_type=2"));
		// Not yet sends opt_type=0 and brings the now button back. After now is pressed again,
		// complete sends opt_type=1, the card loses its buttons and a success toast shows.
		family.findViewById(R.id.family_btn_notyet).performClick();
		await(() -> family.findViewById(R.id.family_btn_now) != null);
		assertEquals(1, count("opt_type=0"));
		family.findViewById(R.id.family_btn_now).performClick();
		await(() -> family.findViewById(R.id.family_btn_complete) != null);
		family.findViewById(R.id.family_btn_complete).performClick();
		await(() -> family.findViewById(R.id.family_btn_complete) == null && ShadowToast.showedToast("操作成功"));
		assertEquals(1, count("opt_type=1"));
		assertNull(family.findViewById(R.id.family_btn_now));
	}

	@Test
	public void popupItemsOpenTheirScreens() throws Exception {
		start();
		// The popup items are clicked only once the private familyDataObject is loaded.
		await(() -> {
			try {
				return field("familyDataObject") != null;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Each row holds the button that opens the popup, the popup's field name, the item to
		// click, the activity it must start, and the name of an int extra that must equal 501
		// (null when there is none).
		Object[][] items = { { R.id.family_ib_data, "healthDataPopupWindow", R.id.family_ll_sports, Sports.class, null },
				{ R.id.family_ib_data, "healthDataPopupWindow", R.id.family_ll_sleep, Sleep.class, null },
				{ R.id.family_ib_data, "healthDataPopupWindow", R.id.family_ll_bloodpressure, BloodPressure.class, null },
				{ R.id.family_ib_data, "healthDataPopupWindow", R.id.family_ll_bloodglucose, BloodGlucose.class, null },
				{ R.id.family_ib_add, "menuWindow", R.id.family_ll_addperson, AddFamilyMember.class, "fsid" },
				{ R.id.family_ib_add, "menuWindow", R.id.family_ll_invite, InviteFriend.class, "friendsterId" },
				{ R.id.family_ib_add, "menuWindow", R.id.family_ll_binding, BindDevice.class, null } };
		for (Object[] item : items) {
			family.findViewById((Integer) item[0]).performClick();
			PopupWindow popup = (PopupWindow) field((String) item[1]);
			assertTrue(popup.isShowing() && popup.getWidth() > 0);
			popup.getContentView().findViewById((Integer) item[2]).performClick();
			// Clicking an item must dismiss the popup and start the listed activity.
			assertFalse(popup.isShowing());
			Intent next = shadowOf(family).getNextStartedActivity();
			assertEquals(((Class<?>) item[3]).getName(), next.getComponent().getClassName());
			if (item[4] != null) {
				assertEquals(501, next.getIntExtra((String) item[4], 0));
			}
		}
	}

	@Test
	public void onlyAcceptedRepliesAreCached() throws Exception {
		java.util.HashMap<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("action", "getUserFamilySelf");
		params.put("userid", 9999);
		String url = "http://health.example/action/json/yishihu.jsp";
		// A reply with type false for uid 9999 is not cached, so the second identical call sends a
		// second request.
		assertFalse(app.getJSONObject("k", url, false, params).optBoolean("type"));
		app.getJSONObject("k", url, false, params);
		assertEquals(2, count("userid=9999"));
		params.put("userid", 1001);
		// The accepted reply for uid 1001 carries refresh_time and is cached, so the repeated call
		// sends nothing new.
		assertTrue(app.getJSONObject("k", url, false, params).has("refresh_time"));
		app.getJSONObject("k", url, false, params);
		assertEquals(1, count("userid=1001"));
	}
}
