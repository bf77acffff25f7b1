package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Datagram socket to the server's UDP port. Each datagram is a 2-byte type, a 4-byte body length
 * and the body. Sends run on a HandlerThread; listener calls run on the looper of the thread that
 * constructed this connector.
 */
public class CCHelperServerUdpConnector {

	public static final int SERVER_UDP_PORT = 8090;

	public static interface OnServerUdpConnectorListener {
		void onServerUdpConnected();

		void onServerUdpConnectedFailed();

		void onServerUdpSocketException();

		void onServerUdpAudioData(byte[] data);

		void onServerUdpRespond();
	}

	private CCHelperLogger logger = CCHelperLogger.getInstance();
	private OnServerUdpConnectorListener listener;
	private volatile DatagramSocket socket;
	private InetSocketAddress serverAddress;
	private HandlerThread sendThread;
	private volatile Handler sendHandler;
	private String id;
	/** The provider's NAT address, 4 address bytes and 2 port bytes, put before each voice body. */
	private volatile byte[] providerAddress;
	private volatile boolean responded;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				listener.onServerUdpConnected();
				break;
			case 1:
				listener.onServerUdpSocketException();
				break;
			case 2:
				listener.onServerUdpConnectedFailed();
				break;
			case 3:
				listener.onServerUdpRespond();
				break;
			case 4:
				listener.onServerUdpAudioData((byte[]) msg.obj);
				break;
			}
		}
	};

	public void setOnServerUdpConnectorListener(OnServerUdpConnectorListener listener) {
		this.listener = listener;
	}

	public void connectServer(String ip, String id) {
		release();
		this.id = id;
		try {
			serverAddress = new InetSocketAddress(InetAddress.getByName(ip), SERVER_UDP_PORT);
			socket = new DatagramSocket();
		} catch (IOException e) {
			logger.e("udp connect failed " + e.getMessage());
			handler.sendEmptyMessage(2);
			return;
		}
		responded = false;
		sendThread = new HandlerThread("udp_send_thread");
		sendThread.start();
		sendHandler = new Handler(sendThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				DatagramSocket s = socket;
				byte[] b = (byte[]) msg.obj;
				try {
					if (s != null) {
						s.send(new DatagramPacket(b, b.length, serverAddress));
					}
				} catch (IOException e) {
					logger.e("udp send failed " + e.getMessage());
				}
			}
		};
		handler.sendEmptyMessage(0);
	}

	public void sendServerHello() {
		send(MessageType.TYPE_SERVER_UDP_HELLO, InfoUtil.stringToBytes(id, 32), null);
	}

	/**
	 * @param port
	 *            the port's 16 bits, as the manager narrows it
	 */
	public void setUdpProviderNatAddress(String ip, short port) {
		try {
			byte[] a = new byte[6];
			System.arraycopy(InetAddress.getByName(ip).getAddress(), 0, a, 0, 4);
			System.arraycopy(InfoUtil.shortToBytes(port), 0, a, 4, 2);
			providerAddress = a;
		} catch (Exception e) {
			logger.e("invalid provider nat address " + ip);
		}
	}

	/**
	 * Voice goes to the server, which relays it to the provider's NAT address; nothing is sent
	 * before that address is known.
	 */
	public void sendAudioRecordData(byte[] data) {
		if (providerAddress != null && data != null && data.length > 0) {
			send(MessageType.TYPE_UDP_CLIENT_TO_PROVIDER, providerAddress, data);
		}
	}

	private void send(short type, byte[] head, byte[] data) {
		Handler h = sendHandler;
		if (h == null) {
			return;
		}
		int length = head.length + (data == null ? 0 : data.length);
		byte[] b = new byte[6 + length];
		System.arraycopy(InfoUtil.shortToBytes(type), 0, b, 0, 2);
		System.arraycopy(InfoUtil.intToBytes(length), 0, b, 2, 4);
		System.arraycopy(head, 0, b, 6, head.length);
		if (data != null) {
			System.arraycopy(data, 0, b, 6 + head.length, data.length);
		}
		h.obtainMessage(0, b).sendToTarget();
	}

	/**
	 * Receives one datagram and dispatches it: the server's respond (reported once per connect)
	 * and voice (type 128). A failure not caused by release() is reported once.
	 */
	public void receiveCommand() {
		DatagramSocket s = socket;
		if (s == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// halted
			}
			return;
		}
		byte[] b = new byte[4096];
		DatagramPacket packet = new DatagramPacket(b, b.length);
		try {
			s.receive(packet);
		} catch (IOException e) {
			// a socket closed by release() or replaced by a reconnect is no failure
			if (s == socket) {
				release();
				handler.sendEmptyMessage(1);
			}
			return;
		}
		if (packet.getLength() < 6) {
			return;
		}
		short type = InfoUtil.bytesToShort(b, 0);
		int length = Math.min(InfoUtil.bytesToInt(b, 2), packet.getLength() - 6);
		if (type == MessageType.TYPE_SERVER_UDP_RESPOND) {
			if (!responded) {
				responded = true;
				handler.sendEmptyMessage(3);
			}
		} else if (type == MessageType.TYPE_SERVER_RETURN_CLIENT_VOICE && length > 0) {
			byte[] audio = new byte[length];
			System.arraycopy(b, 6, audio, 0, length);
			handler.obtainMessage(4, audio).sendToTarget();
		}
	}

	public void release() {
		if (sendThread != null) {
			sendThread.quit();
			sendThread = null;
		}
		sendHandler = null;
		DatagramSocket s = socket;
		socket = null;
		if (s != null) {
			s.close();
		}
	}
}
