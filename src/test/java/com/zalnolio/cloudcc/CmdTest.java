package com.zalnolio.cloudcc;

import static com.zalnolio.cloudcc.SdkConnectTest.PORT;
import static com.zalnolio.cloudcc.SdkConnectTest.loggedIn;
import static host.SdkExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import com.zalnolio.cloudcc.cmd.CmdManager;
import host.SdkExample;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CmdChannel;
import standin.HttpStandIn;
import standin.RemoteStandIn;

/** The server's command request runs cc_shell_cmd_list and sends each output on the command channel. */
@RunWith(RobolectricTestRunner.class)
public class CmdTest {
	@Before
	public void setUp() throws Exception {
		HttpStandIn.start();
		RemoteStandIn.start(PORT);
		CmdChannel.start();
		SdkExample.init();
	}

	@After
	public void tearDown() throws Exception {
		SdkExample.end();
		CmdChannel.stop();
		RemoteStandIn.stop();
	}

	/** What the command prints on this machine (stdout and stderr). */
	private static String run(String command) throws Exception {
		Process p = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		p.waitFor();
		return out.toString("UTF-8");
	}

	@Test
	public void commandRequestSendsEachOutputAndStopThenFreshStart() throws Exception {
		CCHelperManager.getInstance().startConnect("127.0.0.1", PORT, "user-1");
		assertTrue(loggedIn(1));
		RemoteStandIn.sendToClient(146, new byte[0]);
		assertTrue(waitFor(() -> CmdChannel.outputs().size() == 3 && CmdChannel.heartbeats() > 0, 5000));
		List<String> expected = new ArrayList<String>();
		for (String command : RuntimeEnvironment.getApplication().getResources()
				.getStringArray(R.array.cc_shell_cmd_list)) {
			expected.add(run(command));
		}
		assertEquals(expected, CmdChannel.outputs());
		assertEquals("user-1", CmdChannel.registrations().get(0));
		CmdChannel.sendStop();
		assertTrue(waitFor(() -> CmdChannel.closed() == 1, 3000));
		RemoteStandIn.sendToClient(146, new byte[0]);
		assertTrue(waitFor(() -> CmdChannel.registrations().size() == 2 && CmdChannel.outputs().size() == 6, 5000));
	}

	@Test
	public void failingCommandSendsItsErrorTextAndTheOthersStillRun() throws Exception {
		final Resources res = RuntimeEnvironment.getApplication().getResources();
		CmdManager manager = new CmdManager(new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Resources getResources() {
				return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						return new String[] { "cat /no/such/file", "no-such-command-x", "id" };
					}
				};
			}
		});
		manager.startCommand(RemoteStandIn.SERVER_IP);
		assertTrue(waitFor(() -> CmdChannel.outputs().size() == 3, 5000));
		manager.stopCommand();
		assertEquals(run("cat /no/such/file"), CmdChannel.outputs().get(0));
		assertTrue(CmdChannel.outputs().get(1).contains("no-such-command-x"));
		assertEquals(run("id"), CmdChannel.outputs().get(2));
	}
}
