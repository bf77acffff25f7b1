/*
 * Plays the host app's part around the SDK in tests. init sets up the SDK with a listener that
 * logs every callback into callbacks, and pump takes the system's place by handing each started
 * intent to a single CCHelperService instance. waitFor is the loop that every test waits with: it
 * alternates pump, a short real sleep for background threads, and an equal advance of the main
 * looper's clock, so that threads and delayed UI work both progress. service and startId are
 * static, and end releases the SDK and clears service after each test.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.zalnolio.cloudcc.CCHelper;
import com.zalnolio.cloudcc.CCHelperManager;
import com.zalnolio.cloudcc.CCHelperService;
import com.zalnolio.cloudcc.ConnectionListener;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.HttpStandIn;
import standin.RemoteStandIn;

/**
 * The SDK's start, as a host app does it: CCHelper.init(application), a ConnectionListener, startConnect(broker ip,
 * port, user), against the stand-ins (HttpStandIn for the vendor URLs, RemoteStandIn for broker, server and
 * provider), printing every ConnectionListener callback. Robolectric has no system to run started services, so
 * pump() plays that part for CCHelperService: it hands each started intent to the service and destroys the service
 * once it stops itself. Run: mvn -o -q test -Dtest=SdkExample [-Dbroker.port=9600]
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
	/** Every ConnectionListener callback, as "onLoginRespond(3)", oldest first. */
	public static final List<String> callbacks = new CopyOnWriteArrayList<String>();
	/**
	 * Null whenever no service is running, and pump creates one for the next started intent.
	 */
	private static ServiceController<CCHelperService> service;
	/**
	 * Increases on every delivered intent and is never reset, so each onStartCommand gets a new
	 * id.
	 */
	private static int startId;

	@Test
	public void run() throws Exception {
		// broker.port defaults to 9600 when the property is unset.
		int port = Integer.getInteger("broker.port", 9600);
		HttpStandIn.start();
		RemoteStandIn.start(port);
		init();
		CCHelperManager.getInstance().startConnect("127.0.0.1", port, "user-1");
		// The result is not asserted: after up to 20 s the run goes on to print the logins and
		// shut down either way.
		waitFor(() -> callbacks.contains("onLoginRespond(3)"), 20000);
		System.out.println("server logins: " + RemoteStandIn.logins());
		CCHelperManager.getInstance().stop();
		end();
		RemoteStandIn.stop();
	}

	/** The host app's part: init the SDK with the application and set the listener. */
	public static Application init() {
		Application app = RuntimeEnvironment.getApplication();
		// Cleared so that callbacks from an earlier test never count in the next one.
		callbacks.clear();
		CCHelper.getInstance().init(app);
		CCHelperManager.getInstance().setConnectionListener(listener);
		return app;
	}

	/** The host app's listener: records each callback. */
	public static final ConnectionListener listener = new ConnectionListener() {
		@Override
		public void onBrokerFailed(int status) {
			record("onBrokerFailed(" + status + ")");
		}

		@Override
		public void onServerFailed(int status) {
			record("onServerFailed(" + status + ")");
		}

		@Override
		public void onLoginRespond(int status) {
			record("onLoginRespond(" + status + ")");
		}
	};

	private static void record(String callback) {
		System.out.println("ConnectionListener." + callback);
		callbacks.add(callback);
	}

	/** Runs the main looper and the started service's intents. */
	public static void pump() {
		// The first idle runs posted work that may start the service, and each started intent is
		// then delivered in order.
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(CCHelperService.class).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
			// A service that stopped itself is destroyed and forgotten, so the next intent creates
			// a fresh instance.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
			// Idling after each intent runs whatever onStartCommand posted, which can queue
			// further intents for this same loop.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Pumps until the condition holds or ms pass; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// Example: with ms = 300 the loop runs about fifteen 20 ms rounds. waitFor(() -> false,
		// ms) serves across the tests as a pause that keeps pumping.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(20);
			// the main looper's clock keeps pace, so delayed messages and timeouts run as on a device
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The final pump and check mean that a condition which turns true during the last round
		// still counts.
		pump();
		return condition.getAsBoolean();
	}

	/** The running CCHelperService, or null. */
	public static CCHelperService service() {
		return service == null ? null : service.get();
	}

	/** The host's release: the SDK's release, and the service ends. */
	public static void end() throws InterruptedException {
		// Pumps for 300 ms first so that work already under way settles before the release.
		waitFor(() -> false, 300);
		CCHelper.getInstance().release();
		// The release's started intents are handled before any remaining service is destroyed.
		pump();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
}
