package com.zalnolio.cloudcc;

import static com.zalnolio.cloudcc.SdkConnectTest.PORT;
import static com.zalnolio.cloudcc.SdkConnectTest.floatingView;
import static com.zalnolio.cloudcc.SdkConnectTest.loggedIn;
import static host.SdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import host.SdkExample;
import net.tortavia.app.ui.Clause;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.GraphicChannel;
import standin.HttpStandIn;
import standin.RemoteStandIn;

/** Screen sharing on the server's video request, against RemoteStandIn and its GraphicChannel. */
@RunWith(RobolectricTestRunner.class)
public class GraphicTest {
	private Application app;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		RemoteStandIn.start(PORT);
		GraphicChannel.start();
		app = SdkExample.init();
		activity = Robolectric.buildActivity(Clause.class).setup().get();
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(loggedIn(1));
	}

	@After
	public void tearDown() throws Exception {
		SdkExample.end();
		GraphicChannel.stop();
		RemoteStandIn.stop();
	}

	private static boolean shareResult(int result) {
		return shareResults(result) > 0;
	}

	private static long shareResults(int result) {
		return RemoteStandIn.serverFrames().stream().filter(f -> f.type == 0x30 && f.body[1] == 0x4E
				&& f.body[6] == result).count();
	}

	@Test
	public void videoRequestSendsScaledFramesOfTheResumedActivity() throws Exception {
		RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(1, 2, 30000));
		assertTrue(waitFor(() -> GraphicChannel.frames() > 0 && shareResult(1), 5000));
		View screen = activity.getWindow().getDecorView();
		assertEquals(screen.getWidth() / 2, GraphicChannel.width());
		assertEquals(screen.getHeight() / 2, GraphicChannel.height());
		assertTrue(GraphicChannel.lastLength() <= 30000);
		assertEquals("user-1", GraphicChannel.logins().get(0));
		assertTrue(floatingView(app).findViewById(R.id.cc_floatBtn1).isEnabled());
		for (int i = 1; i <= 8; i++) { // the provider asks again at other scales while sharing
			int n = i + 1, scale = (i + 1) % 4 + 1;
			RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(1, scale, 0));
			assertTrue(waitFor(() -> shareResults(1) == n && GraphicChannel.width() == screen.getWidth() / scale
					&& GraphicChannel.height() == screen.getHeight() / scale, 5000));
		}
		waitFor(() -> false, 1000);
		assertEquals(0, shareResults(0));
		assertTrue(RemoteStandIn.clientConnected() && SdkExample.service() != null);
	}

	@Test
	public void screenShotCallbackIsSentWithTheDialogOnTop() throws Exception {
		CCHelperActivityManager.getInstance().addScreenShotCallbackForActivity(activity,
				() -> Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888));
		AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.show();
		CCHelperActivityManager.getInstance().addScreenShotCallbackForDialog(dialog, () -> {
			Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
			b.eraseColor(Color.WHITE);
			return b;
		});
		RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(1, 1, 0));
		assertTrue(waitFor(() -> GraphicChannel.frames() > 0, 5000));
		assertEquals(100, GraphicChannel.width());
		assertEquals(60, GraphicChannel.height());
		assertTrue(Color.red(GraphicChannel.pixel(10, 10)) > 200);
		assertTrue(Color.red(GraphicChannel.pixel(80, 40)) < 50);
	}

	@Test
	public void pauseStopsFramesAndResumeRestartsThem() throws Exception {
		RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(1, 4, 0));
		assertTrue(waitFor(() -> GraphicChannel.frames() > 0 && shareResult(1), 5000));
		View toggle = floatingView(app).findViewById(R.id.cc_floatBtn1);
		toggle.performClick();
		assertTrue(RemoteStandIn.awaitFrame(0x90, 2000) != null);
		waitFor(() -> false, 500);
		int paused = GraphicChannel.frames();
		waitFor(() -> false, 800);
		assertEquals(paused, GraphicChannel.frames());
		toggle.performClick();
		assertTrue(waitFor(() -> GraphicChannel.frames() > paused, 3000));
	}

	@Test
	public void unreachableChannelReportsFalse() throws Exception {
		GraphicChannel.stop();
		RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(1, 1, 0));
		assertTrue(waitFor(() -> shareResult(0), 8000));
		assertFalse(floatingView(app).findViewById(R.id.cc_floatBtn1).isEnabled());
	}
}
