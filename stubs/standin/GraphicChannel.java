/*
 * Stands in for the remote-assistance server's screen-sharing channel, part of RemoteStandIn's service, which
 * can't be had: listens on 127.0.0.2 at the SDK's CCHelperGraphicConnector.GRAPHIC_PORT, takes the client's login (type
 * 0x31, 32-byte client id), decodes each frame (0xA3, an image: BitmapFactory under Robolectric, javax.imageio when run
 * outside) and keeps the last one. Messages are a 2-byte type, a 4-byte body length and the body. The video request
 * itself (77) goes on the server's main connection: RemoteStandIn.sendToClient(77, RemoteStandIn.videoRequest(...)).
 */
package standin;

import com.zalnolio.cloudcc.graphic.CCHelperGraphicConnector;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GraphicChannel {
	private static ServerSocket listener;
	private static final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private static final List<String> logins = new CopyOnWriteArrayList<String>();
	private static volatile int frames, lastLength, width, height;
	private static volatile int[] pixels;

	public static synchronized void start() throws IOException {
		stop();
		logins.clear();
		frames = lastLength = width = height = 0;
		pixels = null;
		listener = RemoteStandIn.accept(RemoteStandIn.SERVER_IP, CCHelperGraphicConnector.GRAPHIC_PORT, clients, s -> serve(s));
	}

	public static synchronized void stop() {
		RemoteStandIn.close(listener);
		for (Socket s : clients) {
			RemoteStandIn.close(s);
		}
		listener = null;
		clients.clear();
	}

	/** Client ids of the logins, newest last. */
	public static List<String> logins() {
		return logins;
	}

	/** Frames decoded so far. */
	public static int frames() {
		return frames;
	}

	/** The last frame: its size in bytes as sent, its width and height, a pixel (ARGB). */
	public static int lastLength() {
		return lastLength;
	}

	public static int width() {
		return width;
	}

	public static int height() {
		return height;
	}

	public static int pixel(int x, int y) {
		return pixels[y * width + x];
	}

	private static void serve(Socket s) {
		try {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				int type = in.readUnsignedShort();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				if (type == 0x31) {
					logins.add(new String(body, UTF_8).trim());
				} else if (type == 0xA3) {
					decode(body);
				}
			}
		} catch (IOException e) {
			clients.remove(s);
		}
	}

	private static void decode(byte[] image) throws IOException {
		int w, h;
		int[] p;
		try {
			android.graphics.Bitmap b = android.graphics.BitmapFactory.decodeByteArray(image, 0, image.length);
			w = b.getWidth();
			h = b.getHeight();
			p = new int[w * h];
			b.getPixels(p, 0, w, 0, 0, w, h);
		} catch (Throwable notAndroid) {
			java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(new ByteArrayInputStream(image));
			w = b.getWidth();
			h = b.getHeight();
			p = b.getRGB(0, 0, w, h, null, 0, w);
		}
		if (RemoteStandIn.verbose) {
			System.out.println("GraphicChannel frame " + w + "x" + h + " (" + image.length + " bytes)");
		}
		synchronized (GraphicChannel.class) {
			width = w;
			height = h;
			pixels = p;
			lastLength = image.length;
			frames++;
		}
	}
}
