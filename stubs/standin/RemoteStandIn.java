/*
 * Stands in for the remote-assistance service the SDK (com.zalnolio.cloudcc) connects to, which can't be had:
 * the broker (TCP, 127.0.0.1 at the port given to start), the server (TCP 127.0.0.2, and 127.0.0.4 as a second
 * company's server, at CCHelperServerManager.SERVER_PORT) and the provider (TCP 127.0.0.3:8080). It answers the
 * SDK's frames as the SDK's connectors read and write them (2-byte type, then what that type carries), records
 * what arrives, and lets a caller send the server's and the provider's requests to the client. main() also starts
 * the server's UDP, screen-sharing and command channels (UdpChannel, GraphicChannel, CmdChannel).
 */
package standin;

import com.zalnolio.cloudcc.CCHelperServerManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RemoteStandIn {
	public static final String SERVER_IP = "127.0.0.2", PROVIDER_IP = "127.0.0.3", COMPANY_SERVER_IP = "127.0.0.4";
	public static final int PROVIDER_PORT = 8080;

	/** Settings, reset by start: the server's login result (MessageType.RESULT_SERVER_RETURN_CLIENT_*), whether the
	 * broker has a server to hand out. */
	public static volatile int loginResult = 3;
	public static volatile boolean brokerHasServer = true;
	/** Prints what arrives (main sets it). */
	public static volatile boolean verbose = false;

	public static final class Frame {
		public final int type;
		public final byte[] body;

		Frame(int type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		@Override
		public String toString() {
			return type + ":" + body.length + " bytes";
		}
	}

	private static final List<Frame> serverFrames = new CopyOnWriteArrayList<Frame>();
	private static final List<Frame> providerFrames = new CopyOnWriteArrayList<Frame>();
	private static final List<String> brokerLogins = new CopyOnWriteArrayList<String>();
	private static final List<String> logins = new CopyOnWriteArrayList<String>();
	private static final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private static ServerSocket providerListener;
	private static volatile DataOutputStream client, provider;
	private static volatile Socket clientSocket;

	public static synchronized void start(int brokerPort) throws IOException {
		stop();
		serverFrames.clear();
		providerFrames.clear();
		brokerLogins.clear();
		logins.clear();
		loginResult = 3;
		brokerHasServer = true;
		listen("127.0.0.1", brokerPort, 0);
		listen(SERVER_IP, CCHelperServerManager.SERVER_PORT, 1);
		listen(COMPANY_SERVER_IP, CCHelperServerManager.SERVER_PORT, 1);
		setProviderReachable(true);
	}

	public static synchronized void stop() {
		for (ServerSocket s : listeners) {
			close(s);
		}
		listeners.clear();
		providerListener = null;
		dropClient();
		client = provider = null;
	}

	/** false closes the provider's listener, so a connect to it is refused. */
	public static synchronized void setProviderReachable(boolean reachable) throws IOException {
		if (reachable && providerListener == null) {
			providerListener = listen(PROVIDER_IP, PROVIDER_PORT, 2);
		} else if (!reachable && providerListener != null) {
			listeners.remove(providerListener);
			close(providerListener);
			providerListener = null;
		}
	}

	/** Server -> client: the 2-byte type, then body as given. */
	public static void sendToClient(int type, byte[] body) throws IOException {
		write(client, type, body);
	}

	/** Provider -> client, the same way. */
	public static void sendFromProvider(int type, byte[] body) throws IOException {
		write(provider, type, body);
	}

	/** The server drops the client's connection. */
	public static void dropClient() {
		close(clientSocket);
		clientSocket = null;
	}

	/** Whether the server's latest client is still connected. */
	public static boolean clientConnected() {
		Socket s = clientSocket;
		return s != null && !s.isClosed();
	}

	public static List<Frame> serverFrames() {
		return serverFrames;
	}

	public static List<Frame> providerFrames() {
		return providerFrames;
	}

	public static List<String> brokerLogins() {
		return brokerLogins;
	}

	public static List<String> logins() {
		return logins;
	}

	public static byte[] deviceInfo() {
		byte[] info = null;
		for (Frame f : serverFrames) {
			if (f.type == 0x30 && f.body.length > 6 && ByteBuffer.wrap(f.body).getShort() == 0xA0) {
				info = f.body;
			}
		}
		return info;
	}

	public static int satisfaction() {
		int score = -1;
		for (Frame f : serverFrames) {
			if (f.type == 76) {
				score = ByteBuffer.wrap(f.body).getInt();
			}
		}
		return score;
	}

	public static int heartbeats() {
		int count = 0;
		for (Frame f : serverFrames) {
			if (f.type == 97) {
				count++;
			}
		}
		return count;
	}

	/** The newest server frame of that type, or null. */
	public static Frame lastFrame(int type) {
		for (int i = serverFrames.size() - 1; i >= 0; i--) {
			if (serverFrames.get(i).type == type) {
				return serverFrames.get(i);
			}
		}
		return null;
	}

	/** Waits up to ms for a server frame of that type (the newest), else null. */
	public static Frame awaitFrame(int type, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (lastFrame(type) == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return lastFrame(type);
	}

	public static byte[] lengthPrefixed(byte[] data) {
		return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
	}

	public static byte[] text(String s) {
		return lengthPrefixed(s.getBytes(UTF_8));
	}

	/** 50 bytes: address type 0, then the ip, zero padded. */
	public static byte[] address(String ip) {
		byte[] b = new byte[50];
		byte[] s = ip.getBytes(UTF_8);
		System.arraycopy(s, 0, b, 1, s.length);
		return b;
	}

	/** Body of the server's login result (type 2); result 3 carries the provider. */
	public static byte[] loginBody(int result) {
		ByteBuffer b = ByteBuffer.allocate(result == 3 ? 80 : 6);
		b.putInt(b.capacity() - 4).putShort((short) result);
		if (result == 3) {
			b.put(Arrays.copyOf("provider-1".getBytes(UTF_8), 16)).put(address(PROVIDER_IP));
			b.putShort((short) 1).putShort((short) 1).putInt(0);
		}
		return b.array();
	}

	public static byte[] videoRequest(int inputMethod, int scale, int maxSize) {
		return ByteBuffer.allocate(12).putInt(8).putShort((short) inputMethod).putShort((short) scale)
				.putInt(maxSize).array();
	}

	public static byte[] companySwitch(int companyId, String ip) {
		return ByteBuffer.allocate(52).putShort((short) companyId).put(address(ip)).array();
	}

	public static byte[] natAddress(String ip, int port) {
		return ByteBuffer.allocate(52).put(address(ip)).putShort((short) port).array();
	}

	public static byte[] udpDetect(boolean reachable) {
		return new byte[] { 1, (byte) (reachable ? 1 : 0) };
	}

	/** role 0 broker, 1 server, 2 provider */
	private static ServerSocket listen(String ip, int port, final int role) throws IOException {
		ServerSocket listener = accept(ip, port, null, s -> serve(s, role));
		listeners.add(listener);
		return listener;
	}

	interface Binder {
		void bind(SocketAddress address) throws IOException;
	}

	/** Binds, waiting up to a second for a port that a just-closed socket still holds (its blocked thread frees it). */
	static void bind(Binder socket, SocketAddress address) throws IOException {
		for (int tries = 0;; tries++) {
			try {
				socket.bind(address);
				return;
			} catch (BindException e) {
				if (tries == 50) {
					throw e;
				}
				LockSupport.parkNanos(20000000L);
			}
		}
	}

	/** Listens on ip:port and serves each connection on its own thread; clients (if given) gets each socket. */
	static ServerSocket accept(String ip, int port, final List<Socket> clients, final Consumer<Socket> serve)
			throws IOException {
		final ServerSocket listener = new ServerSocket();
		listener.setReuseAddress(true);
		bind(listener::bind, new InetSocketAddress(ip, port));
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					final Socket s = listener.accept();
					if (clients != null) {
						clients.add(s);
					}
					Thread c = new Thread(() -> serve.accept(s), "standin-" + port);
					c.setDaemon(true);
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-accept-" + port);
		t.setDaemon(true);
		t.start();
		return listener;
	}

	private static void serve(Socket s, int role) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			if (role == 1) {
				dropClient();
				clientSocket = s;
				client = out;
			} else if (role == 2) {
				provider = out;
				write(out, 0xAB, new byte[0]);
			}
			while (true) {
				int type = in.readUnsignedShort();
				// the audio detect result carries 4 fixed bytes and no length
				byte[] body = new byte[type == 9 && role == 1 ? 4 : in.readInt()];
				in.readFully(body);
				if (verbose) {
					System.out.println("RemoteStandIn " + new String[] { "broker", "server", "provider" }[role]
							+ " got " + type + " (" + body.length + " bytes)");
				}
				if (role == 0) {
					onBroker(out, type, body);
				} else if (role == 2) {
					providerFrames.add(new Frame(type, body));
				} else {
					serverFrames.add(new Frame(type, body));
					if (type == 2817) {
						onLogin(out, s.getLocalAddress(), body);
					}
				}
			}
		} catch (IOException e) {
			close(s);
		}
	}

	private static void onBroker(DataOutputStream out, int type, byte[] body) throws IOException {
		if (type != 512) {
			return;
		}
		ByteBuffer b = ByteBuffer.wrap(body);
		String deviceId = fixed(b, 32);
		brokerLogins.add(deviceId + "/" + counted(b) + "/" + counted(b) + "/" + counted(b));
		byte[] reply = brokerHasServer
				? ByteBuffer.allocate(56).putInt(52).putShort((short) 1).put(address(SERVER_IP)).array()
				: ByteBuffer.allocate(6).putInt(2).putShort((short) 0).array();
		write(out, 5, reply);
	}

	private static void onLogin(DataOutputStream out, InetAddress at, byte[] body) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(body);
		String account = fixed(b, 32), os = fixed(b, 32), mac = fixed(b, 18);
		String model = counted(b), pkg = counted(b), user = counted(b);
		logins.add(at.getHostAddress() + "/" + account + "/" + os + "/" + mac + "/" + model + "/" + pkg + "/" + user
				+ "/" + fixed(b, 32) + "/" + fixed(b, 16));
		write(out, 2, loginBody(loginResult));
	}

	private static String fixed(ByteBuffer b, int len) {
		byte[] s = new byte[len];
		b.get(s);
		return new String(s, UTF_8).trim();
	}

	private static String counted(ByteBuffer b) {
		byte[] s = new byte[b.getInt()];
		b.get(s);
		return new String(s, UTF_8);
	}

	private static void write(DataOutputStream out, int type, byte[] body) throws IOException {
		if (out == null) {
			throw new IOException("no connection");
		}
		synchronized (out) {
			out.writeShort(type);
			out.write(body);
			out.flush();
		}
	}

	static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/** Runs by hand: start [brokerPort]; then type lines "<type> [hex body]" to send server requests. */
	public static void main(String[] args) throws Exception {
		verbose = true;
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9600;
		start(port);
		UdpChannel.start();
		GraphicChannel.start();
		CmdChannel.start();
		System.out.println("RemoteStandIn: broker 127.0.0.1:" + port + ", server " + SERVER_IP + ":"
				+ CCHelperServerManager.SERVER_PORT + ", provider " + PROVIDER_IP + ":" + PROVIDER_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] p = line.trim().split("\\s+");
			if (p[0].isEmpty()) {
				continue;
			}
			String hex = p.length > 1 ? p[1] : "";
			byte[] body = new byte[hex.length() / 2];
			for (int i = 0; i < body.length; i++) {
				body[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			try {
				sendToClient(Integer.parseInt(p[0]), body);
			} catch (IOException e) {
				System.out.println("RemoteStandIn: " + e.getMessage());
			}
		}
	}
}
