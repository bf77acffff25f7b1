/*
 * Stands in for the remote-assistance server's UDP side and the provider's UDP end, which can't be had.
 * The server socket (127.0.0.2 at the SDK's CCHelperServerUdpConnector.SERVER_UDP_PORT) answers a client's
 * hello (0x0200) with respond (0x0201) and, over the server's TCP link (RemoteStandIn.sendToClient), hands the
 * client the provider's NAT address (516) and the provider's UDP detect result (12). It relays voice: the
 * client's 0xb0 datagrams (provider address + audio) go to the provider's socket (127.0.0.3), which records
 * them; voice the provider sends (sendVoice) goes back to the client as type 128.
 * Datagrams: 2-byte type, 4-byte body length, body.
 */
package standin;

import com.zalnolio.cloudcc.CCHelperServerUdpConnector;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UdpChannel {
	/** Setting, reset by start: the provider's detect result sent as type 12. */
	public static volatile boolean providerReachable = true;
	/** Records: ids of the hellos, and voice bodies that reached the provider, newest last. */
	public static final List<String> hellos = new CopyOnWriteArrayList<String>();
	public static final List<byte[]> providerAudio = new CopyOnWriteArrayList<byte[]>();

	private static DatagramSocket server, provider;
	private static volatile SocketAddress client;

	public static synchronized void start() throws IOException {
		stop();
		providerReachable = true;
		hellos.clear();
		providerAudio.clear();
		server = new DatagramSocket(null);
		RemoteStandIn.bind(server::bind, new InetSocketAddress(RemoteStandIn.SERVER_IP, CCHelperServerUdpConnector.SERVER_UDP_PORT));
		provider = new DatagramSocket(new InetSocketAddress(RemoteStandIn.PROVIDER_IP, 0));
		loop(server, false);
		loop(provider, true);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.close();
			provider.close();
			server = provider = null;
			client = null;
		}
	}

	/** The provider speaks: the encoded voice goes provider -> server -> client. */
	public static void sendVoice(byte[] audio) throws IOException {
		provider.send(packet(128, audio, server.getLocalSocketAddress()));
	}

	private static void loop(final DatagramSocket socket, final boolean atProvider) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[4096];
			while (!socket.isClosed()) {
				try {
					DatagramPacket p = new DatagramPacket(b, b.length);
					socket.receive(p);
					ByteBuffer in = ByteBuffer.wrap(b, 0, p.getLength());
					int type = in.getShort() & 0xffff;
					byte[] body = new byte[Math.min(in.getInt(), in.remaining())];
					in.get(body);
					if (atProvider) {
						providerAudio.add(body);
					} else if (type == 0x0200) {
						onHello(socket, p.getSocketAddress(), body);
					} else if (type == 0xb0 && body.length > 6) {
						InetAddress ip = InetAddress.getByAddress(Arrays.copyOf(body, 4));
						int port = ((body[4] & 0xff) << 8) | (body[5] & 0xff);
						socket.send(packet(0xb0, Arrays.copyOfRange(body, 6, body.length), new InetSocketAddress(ip, port)));
					} else if (type == 128 && client != null) {
						socket.send(packet(128, body, client));
					}
				} catch (IOException e) {
					if (!socket.isClosed()) {
						e.printStackTrace();
					}
				}
			}
		}, "UdpChannel" + (atProvider ? "-provider" : "-server"));
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A session's first hello is answered with respond and the provider's detect result, after the provider's
	 * NAT address when the provider is reachable.
	 */
	private static void onHello(DatagramSocket socket, SocketAddress from, byte[] id) throws IOException {
		hellos.add(new String(id, "UTF-8").trim());
		socket.send(packet(0x0201, new byte[0], from));
		if (from.equals(client)) {
			return;
		}
		client = from;
		if (providerReachable) {
			RemoteStandIn.sendToClient(516, RemoteStandIn.natAddress(RemoteStandIn.PROVIDER_IP, provider.getLocalPort()));
		}
		RemoteStandIn.sendToClient(12, RemoteStandIn.udpDetect(providerReachable));
	}

	private static DatagramPacket packet(int type, byte[] body, SocketAddress to) {
		ByteBuffer b = ByteBuffer.allocate(6 + body.length).putShort((short) type).putInt(body.length).put(body);
		return new DatagramPacket(b.array(), b.capacity(), to);
	}
}
