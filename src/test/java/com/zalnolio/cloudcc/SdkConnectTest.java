package com.zalnolio.cloudcc;

import static host.SdkExample.callbacks;
import static host.SdkExample.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import com.zalnolio.cloudcc.message.DeviceMessages;
import com.zalnolio.cloudcc.utils.SharedPreferencesUtils;
import host.SdkExample;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import standin.HttpStandIn;
import standin.RemoteStandIn;

/** Init, connect through a broker or a broker look-up, login results. */
@RunWith(RobolectricTestRunner.class)
public class SdkConnectTest {
	static final int PORT = 9600; // the broker port in http-store.json
	private Application app;

	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		HttpStandIn.reset();
		RemoteStandIn.start(PORT);
		app = SdkExample.init();
	}

	@After
	public void tearDown() throws Exception {
		SdkExample.end();
		RemoteStandIn.stop();
	}

	static boolean loggedIn(int times) throws InterruptedException {
		return waitFor(() -> callbacks.stream().filter("onLoginRespond(3)"::equals).count() >= times, 15000);
	}

	static View floatingView(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (v instanceof TopView) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void initRegistersDeviceOnceAndReadsDeviceInfo() throws Exception {
		assertTrue(waitFor(() -> new SharedPreferencesUtils().getAutoRegister(app), 5000));
		assertEquals(1, HttpStandIn.store().getJSONArray("devices").length());
		assertEquals(338, DeviceMessages.getInstance().getDeviceInfoBytes().length);
	}

	@Test
	public void connectsThroughBrokerToProviderTcp() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false); // a device without Bluetooth
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(loggedIn(1));
		assertTrue(RemoteStandIn.brokerLogins().get(0).endsWith("/" + app.getPackageName() + "/user-1"));
		String login = RemoteStandIn.logins().get(0);
		assertTrue(login, login.startsWith("127.0.0.2/") && login.contains("/user-1/0.1.0/"));
		// voice path: provider TCP detected ok (path 0, result 1)
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, RemoteStandIn.awaitFrame(9, 1000).body);
		assertNotNull(floatingView(app));
		assertNotNull(shadowOf(SdkExample.service()).getLastForegroundNotification());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(waitFor(() -> callbacks.contains("onLoginRespond(4)"), 2000));
	}

	@Test
	public void brokerAddressErrors() throws Exception {
		CCHelperManager.getInstance().startConnect("300.1.1.1", PORT, "u");
		assertTrue(waitFor(() -> callbacks.size() == 1, 2000));
		CCHelperManager.getInstance().startConnect("127.0.0.1", 70000, "u");
		assertTrue(waitFor(() -> callbacks.size() == 2, 2000));
		RemoteStandIn.brokerHasServer = false;
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "u");
		assertTrue(waitFor(() -> callbacks.size() == 3, 5000));
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT + 1, "u");
		assertTrue(waitFor(() -> callbacks.size() == 4, 8000));
		assertEquals("[onBrokerFailed(3), onBrokerFailed(4), onBrokerFailed(1), onBrokerFailed(2)]",
				callbacks.toString());
		CCHelperManager.getInstance().startConnect("127.0.0.1", 70000, "u"); // reported after release
		CCHelper.getInstance().release();
		SdkExample.pump();
		app = SdkExample.init();
	}

	@Test
	public void connectsByBrokerLookUp() throws Exception {
		CCHelperManager.getInstance().startConnect("user-1");
		assertTrue(loggedIn(1));
		SdkExample.end();
		app = SdkExample.init();
		HttpStandIn.store().getJSONObject("brokers").remove("AppSdk");
		CCHelperManager.getInstance().startConnect("user-1");
		assertTrue(waitFor(() -> callbacks.contains("onBrokerFailed(5)"), 5000));
		CCHelperManager.getInstance().setConnectionListener(null); // a failure no one hears ends the try too
		CCHelperManager.getInstance().startConnect("user-1");
		waitFor(() -> false, 1000);
		CCHelperManager.getInstance().setConnectionListener(SdkExample.listener);
		CCHelperManager.getInstance().startConnect("user-1");
		assertTrue(waitFor(() -> callbacks.size() == 2, 5000));
		assertEquals("[onBrokerFailed(5), onBrokerFailed(5)]", callbacks.toString());
	}

	@Test
	public void busyProviderOffersWait() throws Exception {
		RemoteStandIn.loginResult = 4;
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertEquals("[onLoginRespond(1)]", callbacks.toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> RemoteStandIn.lastFrame(10) != null, 2000));
		assertEquals(1, RemoteStandIn.lastFrame(10).body[0]);
		RemoteStandIn.sendToClient(2, RemoteStandIn.loginBody(3));
		assertTrue(loggedIn(1));
	}

	@Test
	public void busyProviderNotWaitedForEndsTheSession() throws Exception {
		RemoteStandIn.loginResult = 4;
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(waitFor(() -> RemoteStandIn.lastFrame(10) != null && !RemoteStandIn.clientConnected(), 3000));
		assertEquals(0, RemoteStandIn.lastFrame(10).body[0]);
	}

	@Test
	public void notPaidAndWrongUserEndTheSession() throws Exception {
		RemoteStandIn.loginResult = 6;
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(waitFor(() -> callbacks.contains("onLoginRespond(2)") && !RemoteStandIn.clientConnected(), 5000));
		RemoteStandIn.loginResult = 1;
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(waitFor(() -> callbacks.contains("onLoginRespond(0)") && !RemoteStandIn.clientConnected(), 5000));
	}
}
