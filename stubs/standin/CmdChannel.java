/*
 * Stands in for the remote-assistance server's command channel, part of RemoteStandIn's service, which can't be
 * had: listens on 127.0.0.2 at the SDK's CmdManager.CMD_PORT, takes the client's registration (0x93, 32-byte client id),
 * says it is ready (0x94) and keeps each output (0x95) it receives; heartbeats (0x99) are counted. sendStop() sends the
 * stop (0xA8) to the client. Messages are a 2-byte type, a 4-byte body length and the body. The command request
 * itself (146) goes on the server's main connection: RemoteStandIn.sendToClient(146, new byte[0]).
 */
package standin;

import com.zalnolio.cloudcc.cmd.CmdManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CmdChannel {
	private static ServerSocket listener;
	private static final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private static final List<String> registrations = new CopyOnWriteArrayList<String>();
	private static final List<String> outputs = new CopyOnWriteArrayList<String>();
	private static volatile DataOutputStream client;
	private static volatile int heartbeats, closed;

	public static synchronized void start() throws IOException {
		stop();
		registrations.clear();
		outputs.clear();
		heartbeats = closed = 0;
		listener = RemoteStandIn.accept(RemoteStandIn.SERVER_IP, CmdManager.CMD_PORT, clients, s -> serve(s));
	}

	public static synchronized void stop() {
		RemoteStandIn.close(listener);
		for (Socket s : clients) {
			RemoteStandIn.close(s);
		}
		listener = null;
		clients.clear();
		client = null;
	}

	/** Client ids of the registrations, newest last. */
	public static List<String> registrations() {
		return registrations;
	}

	/** Each output received (UTF-8), newest last. */
	public static List<String> outputs() {
		return outputs;
	}

	public static int heartbeats() {
		return heartbeats;
	}

	/** Client connections that have ended. */
	public static int closed() {
		return closed;
	}

	/** Tells the registered client to stop (0xA8). */
	public static void sendStop() throws IOException {
		write(client, 0xA8);
	}

	private static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int type = in.readUnsignedShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (type == 0x93) {
					registrations.add(new String(body, UTF_8).trim());
					client = out;
					write(out, 0x94);
				} else if (type == 0x95) {
					outputs.add(new String(body, UTF_8));
					if (RemoteStandIn.verbose) {
						System.out.print("CmdChannel output:\n" + outputs.get(outputs.size() - 1));
					}
				} else if (type == 0x99) {
					heartbeats++;
				}
			}
		} catch (IOException e) {
			clients.remove(s);
			closed++;
		}
	}

	private static void write(DataOutputStream out, int type) throws IOException {
		if (out == null) {
			throw new IOException("no client");
		}
		synchronized (out) {
			out.writeShort(type);
			out.writeInt(0);
			out.flush();
		}
	}
}
