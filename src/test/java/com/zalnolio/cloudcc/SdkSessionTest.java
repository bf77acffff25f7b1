/*
 * Drives a logged-in SDK session from the remote side. Each test pushes a message type into the
 * client with RemoteStandIn.sendToClient, then pumps with waitFor until the SDK's reaction shows
 * up in a dialog, a view, the recorded logins, the ConnectionListener callbacks or the presence of
 * the service. setUp makes exactly one login per test, so tests that reconnect expect the login
 * count to grow from 1.
 */
package com.zalnolio.cloudcc;

import static com.zalnolio.cloudcc.SdkConnectTest.PORT;
import static com.zalnolio.cloudcc.SdkConnectTest.floatingView;
import static com.zalnolio.cloudcc.SdkConnectTest.loggedIn;
import static host.SdkExample.callbacks;
import static host.SdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RatingBar;
import com.zalnolio.cloudcc.utils.SharedPreferencesUtils;
import host.SdkExample;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import standin.HttpStandIn;
import standin.RemoteStandIn;

/** The server's requests during a session, its end and the heartbeat. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Both remote sides are started before init and startConnect, because the login that
		// startConnect makes against PORT is checked right after.
		HttpStandIn.start();
		RemoteStandIn.start(PORT);
		app = SdkExample.init();
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(loggedIn(1));
	}

	@After
	public void tearDown() throws Exception {
		// The SDK is released and its service destroyed before the remote side stops.
		SdkExample.end();
		RemoteStandIn.stop();
	}

	@Test
	public void deviceInfoAndHeartbeatReachTheServer() throws Exception {
		// After type 161 with an empty body, a device-info record and at least one heartbeat must
		// reach the server, and the device info must be exactly 338 bytes.
		RemoteStandIn.sendToClient(161, new byte[0]);
		assertTrue(waitFor(() -> RemoteStandIn.deviceInfo() != null && RemoteStandIn.heartbeats() > 0, 5000));
		assertEquals(338, RemoteStandIn.deviceInfo().length);
	}

	@Test
	public void satisfactionScoreIsSentAndZeroOnTimeout() throws Exception {
		// Type 75 brings up a rating dialog, and a rating of 4 confirmed with the positive button
		// must reach the server as 4.
		RemoteStandIn.sendToClient(75, new byte[0]);
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RatingBar) dialog.findViewById(R.id.cc_ratingBar)).setRating(4);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> RemoteStandIn.satisfaction() == 4, 3000));
		RemoteStandIn.sendToClient(75, new byte[0]);
		// The second type-75 message must produce a new dialog object, not the one already
		// answered.
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 5000));
		// This dialog is left unanswered while ten seconds of main-looper time pass, after which
		// the server must record a score of 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertTrue(waitFor(() -> RemoteStandIn.satisfaction() == 0, 3000));
	}

	@Test
	public void remoteTextGoesIntoTheFocusedField() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EditText field = new EditText(activity);
		activity.setContentView(field);
		// Pumping lets the activity lay out the field before focus is requested.
		SdkExample.pump();
		field.requestFocus();
		// The text arrives as type 79 and must land in whichever field holds focus.
		RemoteStandIn.sendToClient(79, RemoteStandIn.text("hello"));
		assertTrue(waitFor(() -> "hello".equals(field.getText().toString()), 5000));
	}

	@Test
	public void providerSwitchReconnectsAfterProgress() throws Exception {
		// Type 44 must show a ProgressDialog and then lead to a second login, so the server
		// records two.
		RemoteStandIn.sendToClient(44, new byte[0]);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertTrue(loggedIn(2));
		assertEquals(2, RemoteStandIn.logins().size());
	}

	@Test
	public void cancelledProviderSwitchEndsTheSession() throws Exception {
		RemoteStandIn.sendToClient(44, new byte[0]);
		assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog, 5000));
		// Cancelling the progress dialog must report onServerFailed(2).
		ShadowDialog.getLatestDialog().cancel();
		assertTrue(waitFor(() -> callbacks.contains("onServerFailed(2)"), 3000));
		// Two more seconds of pumping give any pending reconnect time to happen, so the single
		// login shows that none did.
		waitFor(() -> false, 2000);
		assertEquals(1, RemoteStandIn.logins().size());
	}

	@Test
	public void companySwitchSavesIdAndReconnects() throws Exception {
		for (int i = 1; i <= 6; i++) { // alternating two servers, each switch logs in at the new one
			// Trace: i = 1 sends company id 7 with COMPANY_SERVER_IP and expects 2 logins. i = 6
			// sends id 12 with SERVER_IP and expects 7. In every round the id must be stored in
			// SharedPreferences.
			int n = i + 1;
			String ip = i % 2 == 1 ? RemoteStandIn.COMPANY_SERVER_IP : RemoteStandIn.SERVER_IP;
			RemoteStandIn.sendToClient(68, RemoteStandIn.companySwitch(6 + i, ip));
			assertTrue(waitFor(() -> RemoteStandIn.logins().size() == n, 5000));
			// Index 0 is the setUp login, so index i is the login made by this round's switch.
			assertTrue(RemoteStandIn.logins().get(i).startsWith(ip + "/"));
			assertTrue(loggedIn(n));
			assertEquals(6 + i, new SharedPreferencesUtils().getCompanyId(app));
		}
		// After a second of pumping, no switch may have raised onServerFailed, and the client must
		// still be connected with a live service.
		waitFor(() -> false, 1000);
		assertFalse(callbacks.toString(), callbacks.stream().anyMatch(c -> c.startsWith("onServerFailed")));
		assertTrue(RemoteStandIn.clientConnected() && SdkExample.service() != null);
	}

	@Test
	public void stopButtonEndsTheSession() throws Exception {
		// The floating button asks for confirmation, and the positive button must end the session,
		// drop the connection and remove the floating view.
		floatingView(app).findViewById(R.id.cc_floatBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> SdkExample.service() == null && !RemoteStandIn.clientConnected(), 5000));
		assertNull(floatingView(app));
	}

	@Test
	public void providerLeaveEndsAndServerDropIsReported() throws Exception {
		// Type 80 ends the session. startConnect must then work again, and a drop by the remote
		// side after that second login must be reported as onServerFailed(2).
		RemoteStandIn.sendToClient(80, new byte[0]);
		assertTrue(waitFor(() -> SdkExample.service() == null && !RemoteStandIn.clientConnected(), 5000));
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(loggedIn(2));
		RemoteStandIn.dropClient();
		assertTrue(waitFor(() -> callbacks.contains("onServerFailed(2)"), 5000));
	}
}
