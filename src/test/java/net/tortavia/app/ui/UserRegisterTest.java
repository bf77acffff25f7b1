/*
 * Drives the registration screen's two tabs, one for mobile number and SMS code and one for user
 * name, against HttpStandIn. click() idles the main looper after each tap so that posted work,
 * such as toasts, has run. askCode() and register() clear the last toast and wait for a new one,
 * because answers arrive off the main thread. The correct SMS code is read from the store's
 * "verify" object under the mobile number. The ActivityController is kept so one test can take the
 * screen through pause, stop and destroy.
 */
package net.tortavia.app.ui;

import static net.tortavia.app.ui.FamilyTest.await;
import static net.tortavia.app.ui.FamilyTest.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import java.time.Duration;
import jk.tortavia.com.cn.R;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class UserRegisterTest {
	private ActivityController<UserRegister> controller;
	private UserRegister screen;

	@Before
	public void setUp() {
		HttpStandIn.start();
		HttpStandIn.reset();
		// HttpStandIn is reset before the screen is built, so requests made while it starts are
		// counted fresh.
		controller = Robolectric.buildActivity(UserRegister.class).setup();
		screen = controller.get();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// Runs whatever the click posted to the main thread before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String smsButton() {
		// The button's label doubles as the countdown display.
		return ((Button) screen.findViewById(R.id.user_getmsg_button)).getText().toString();
	}

	/** Fills the mobile tab, asks for the SMS code and waits for its answer. */
	private void askCode(String mobile) {
		// Without this reset, an earlier toast would satisfy the await at once.
		ShadowToast.reset();
		// Switches to the mobile tab so that its fields are the ones in use.
		click(R.id.radio_tab1);
		type(R.id.et_register_username_mobile, mobile);
		click(R.id.user_getmsg_button);
		await(() -> ShadowToast.getLatestToast() != null);
	}

	/** Taps a register button, which returns before the server answers, and waits for the answer's toast. */
	private String register(int id) {
		ShadowToast.reset();
		synchronized (HttpStandIn.class) { // the stand-in answers only after the click has returned
			screen.findViewById(id).performClick();
		}
		// The toast marks that the server's answer has been handled.
		await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertOpened(Class<?> cls) {
		// getNextStartedActivity consumes the intent it returns, so successive calls check started
		// screens in order.
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
	}

	@Test
	public void smsButtonRequestsCodeToastsAndCountsDown() {
		askCode("13912345678");
		assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
		// Exactly one getverify request reached HttpStandIn.
		assertEquals(1, count("action=getverify"));
		assertEquals("60秒", smsButton());
		// The countdown shows 60 at once and ticks down with the main looper's clock: 30 seconds
		// later it reads 30.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals("30秒", smsButton());
		// 30 + 31 = 61 seconds passes the 60-second mark, so the button's label returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("获取手机验证", smsButton());
	}

	@Test
	public void refusedOrFailedSmsRequestToastsWithoutCountdown() throws Exception {
		// Five digits is sent to the server and refused with its message, and no countdown starts.
		askCode("12345");
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		HttpStandIn.store().put("verify", 0); // the server fails
		askCode("13912345678");
		assertEquals(screen.getString(R.string.load_failed), ShadowToast.getTextOfLatestToast());
		// A failed request leaves the button ready, with no countdown.
		assertEquals("获取手机验证", smsButton());
	}

	@Test
	public void mobileRegistrationWithTheCodeOpensPerfectUserInfoAndWrongCodeIsRefused() throws Exception {
		askCode("13912345678");
		type(R.id.et_register_password_mobile, "abc123");
		((CheckBox) screen.findViewById(R.id.cb_register_tiaokuan_mobile)).setChecked(true);
		// Prefixing "x" makes the code wrong while keeping it derived from the real one.
		type(R.id.et_register_yzm, "x" + HttpStandIn.store().getJSONObject("verify").getString("13912345678"));
		assertEquals("验证码错误", register(R.id.user_register_button_mobile));
		// A refused registration opens no screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
		type(R.id.et_register_yzm, HttpStandIn.store().getJSONObject("verify").getString("13912345678"));
		assertEquals("注册成功", register(R.id.user_register_button_mobile));
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(PerfectUserInfo.class.getName(), next.getComponent().getClassName());
		// The new user's id reaches PerfectUserInfo as a string extra.
		assertEquals("2001", next.getStringExtra("userid"));
	}

	@Test
	public void usernameRegistrationOpensPerfectUserInfoAndTakenNameIsRefused() throws Exception {
		click(R.id.radio_tab2);
		type(R.id.et_register_username, "zhangwei");
		type(R.id.et_register_password, "abcdef");
		CheckBox terms = (CheckBox) screen.findViewById(R.id.cb_register_tiaokuan);
		terms.setChecked(true);
		terms.setChecked(false); // the user-name tab's terms switch only its own button
		assertFalse(screen.findViewById(R.id.user_register_button).isClickable());
		assertTrue(screen.findViewById(R.id.user_register_button_mobile).isClickable());
		terms.setChecked(true);
		assertTrue(screen.findViewById(R.id.user_register_button).isClickable());
		// "zhangwei" already exists among the store's users.
		assertEquals("用户名已存在", register(R.id.user_register_button));
		assertNull(shadowOf(screen).getNextStartedActivity());
		type(R.id.et_register_username, "newuser_1");
		assertEquals("注册成功", register(R.id.user_register_button));
		assertOpened(PerfectUserInfo.class);
		JSONArray users = HttpStandIn.store().getJSONArray("users");
		// The new user is appended last, and "lat" shows that registration sent a location.
		assertEquals("newuser_1", users.getJSONObject(users.length() - 1).getString("username"));
		assertTrue(users.getJSONObject(users.length() - 1).has("lat"));
	}

	@Test
	public void invalidFieldsGiveTheirMessageWithoutRequest() {
		String[][] cases = { // button, mobile, code, user name, password, terms ticked, message
				{ "sms", "", "", "", "", "1", "手机号码不能为空" },
				{ "mobile", "", "123456", "", "abc123", "1", "用户名不能为空" },
				{ "mobile", "13912345678", "123456", "", "abc", "1", "密码必须为4~30个字符之间" },
				{ "mobile", "13912345678", "", "", "abc123", "1", "验证码有误" },
				{ "mobile", "13912345678", "123456", "", "abc123", "", "请阅读并且同意《Hi.茉莉服务条款》" },
				{ "user", "", "", "", "abcdef", "1", "用户名不能为空" },
				{ "user", "", "", "abc", "abcdef", "1", "用户名长度至少为4" },
				{ "user", "", "", "abcd", "abc", "1", "密码长度至少为6" },
				{ "user", "", "", "abcd", "abcdef", "", "请阅读并且同意《Hi.茉莉服务条款》" } };
		for (String[] c : cases) {
			// Both tabs' fields are filled for every case, so only the button pressed decides
			// which rules apply.
			type(R.id.et_register_username_mobile, c[1]);
			type(R.id.et_register_yzm, c[2]);
			type(R.id.et_register_username, c[3]);
			type(R.id.et_register_password_mobile, c[4]);
			// The same password goes into both tabs; "abc" is too short for both, under 4 on the
			// mobile tab and under 6 on the user-name tab.
			type(R.id.et_register_password, c[4]);
			((CheckBox) screen.findViewById(R.id.cb_register_tiaokuan_mobile)).setChecked(!c[5].isEmpty());
			((CheckBox) screen.findViewById(R.id.cb_register_tiaokuan)).setChecked(!c[5].isEmpty());
			click(c[0].equals("sms") ? R.id.user_getmsg_button
					: c[0].equals("mobile") ? R.id.user_register_button_mobile : R.id.user_register_button);
			assertEquals(c[6], ShadowToast.getTextOfLatestToast());
		}
		// All nine cases are refused on the device, so none of them sent a request.
		assertTrue(HttpStandIn.requests().isEmpty());
	}

	@Test
	public void eyeIconsShowAndHideThePasswords() {
		// Hidden is the plain text class with the password variation.
		int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
		// Each pair is an eye icon and the password field it toggles.
		for (int[] eye : new int[][] { { R.id.iv_mobilereg_isvisible, R.id.et_register_password_mobile },
				{ R.id.iv_reg_isvisible, R.id.et_register_password } }) {
			EditText password = (EditText) screen.findViewById(eye[1]);
			click(eye[0]);
			// The first tap shows the password and the second hides it again.
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
			click(eye[0]);
			assertEquals(hidden, password.getInputType());
		}
	}

	@Test
	public void termsAndLoginLinksOpenTheirScreensAndTitleCloses() {
		// The terms links and login links on both tabs are checked, each opening its screen.
		click(R.id.tv_register_mobile_tiaokuan_mobile);
		assertOpened(Clause.class);
		click(R.id.tv_register_mobile_tiaokuan);
		assertOpened(Clause.class);
		click(R.id.register_tv_login_mobile);
		assertOpened(UserLogin.class);
		click(R.id.register_tv_login);
		assertOpened(UserLogin.class);
		click(R.id.tv_title);
		assertTrue(screen.isFinishing());
		LocationManager location = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
		// While the screen runs it holds one network-provider location request.
		assertEquals(1, shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
		controller.pause().stop().destroy();
		// Destroying the screen removes that location request.
		assertTrue(shadowOf(location).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
	}
}
