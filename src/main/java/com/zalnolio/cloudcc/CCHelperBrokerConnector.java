package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.utils.InfoUtil;
import com.zalnolio.cloudcc.utils.TextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * connects to the broker and receives the server address
 */
public class CCHelperBrokerConnector extends Connector {
	/**
	 * Listener calls run on the looper of the thread that constructed this connector, because the
	 * handler is created without an explicit looper. That thread must therefore have a looper.
	 */
	private OnBrokerConnectorListener listener;

	public void setOnBrokerConnectorListener(OnBrokerConnectorListener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	/**
	 * 
	 * @param brokerIp
	 *            broker IP
	 * @param brokerPort
	 *            broker port
	 */
	public void connectBroker(String brokerIp, int brokerPort) {
		connect(brokerIp, brokerPort);
	}

	/**
	 * decodes one message returned by the broker
	 * 
	 * @param input
	 *            the socket input stream
	 * @throws IOException
	 *             abnormal IO
	 */
	@Override
	protected boolean onReceive(InputStream input) throws IOException {
		// Message layout: 2-byte type. Type 5 is followed by a 4-byte body length and a 2-byte
		// result code. Result 1 adds a 50-byte block of 1 reserved byte and 49 address bytes. Any
		// remaining body bytes are skipped.
		synchronized (input) {
			logger.d("Thread " + Thread.currentThread().getName()
					+ " decodeServerMessage");
			// type 2Bytes
			byte[] tempTypeBytes = new byte[2];
			// Any short read ends decoding and returns false.
			if (!readFully(input, tempTypeBytes, 2)) {
				return false;
			}
			short type = InfoUtil.bytesToShort(tempTypeBytes, 0);
			// handle message
			logger.d("Broker return Type is:" + type);
			switch (type) {
			// The server address is returned
			case MessageType.TYPE_BROKER_RERURN_RESULT:
				logger.d("TYPE_BROKER_RERURN_RESULT");
				// Bodylength, int, 4 bytes
				byte[] TempLengthBytes = new byte[4];
				if (!readFully(input, TempLengthBytes, 4)) {
					return false;
				}
				int length = InfoUtil.bytesToInt(TempLengthBytes, 0);

				// Resultcode
				if (!readFully(input, tempTypeBytes, 2)) {
					return false;
				}
				short brokerResult = InfoUtil.bytesToShort(tempTypeBytes, 0);
				length = length - 2;
				if (brokerResult == 1) {
					// server address block
					byte[] tempdeserver = new byte[50];
					if (!readFully(input, tempdeserver, 50)) {
						return false;
					}
					byte defaultServer = tempdeserver[0];// reserved
					length = length - 50;
					String serverIp = new String(tempdeserver, 1, 49, "UTF-8");

					if (serverIp != null) {
						serverIp = serverIp.trim();
						if (serverIp != null && serverIp.endsWith("%")) {
							String ips[] = serverIp.split("%");
							serverIp = ips[0];
						}
					}

					// Posted to the handler, so the listener is called on the handler's thread,
					// not the reading thread.
					Message message = handler.obtainMessage(4);
					message.obj = serverIp;
					message.sendToTarget();
				} else {
					// no server address returned
					handler.obtainMessage(3).sendToTarget();
				}
				// Unread body bytes are skipped in chunks of at most 1024. For example, length 60
				// with result 1 leaves 60-2-50=8 bytes to skip. A negative remainder skips
				// nothing.
				if (length > 0) {
					byte[] byteExtend = new byte[Math.min(length, 1024)];
					while (length > 0) {
						int count = Math.min(length, byteExtend.length);
						if (!readFully(input, byteExtend, count)) {
							return false;
						}
						length -= count;
					}
				}
				break;
			// Only the 2 type bytes are consumed, so any body of an unknown type stays in the
			// stream.
			default:
				logger.e("Receive broker return invalid type ......");
				break;
			}
		}
		return true;
	}

	/**
	 * send login message
	 * 
	 * @param deviceId
	 *            equipment unique identifier
	 * @param phoneType
	 *            device model
	 * @param packageName
	 *            application package name
	 */
	public void sendLoginMessage(String deviceId, String phoneType,
			String packageName) {
		logger.d("Login Broker:" + packageName);
		// Nothing is sent if the package name or model is empty. The device id is not checked
		// here.
		if (TextUtils.isEmpty(packageName)) {
			logger.e("PackageName is empty!");
			return;
		}
		if (TextUtils.isEmpty(phoneType)) {
			logger.e("model is empty!");
			return;
		}

		byte[] byteAppName = null;
		try {
			byteAppName = packageName.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			byteAppName = packageName.getBytes();
		}

		byte[] byteUserName = null;
		// The user name is optional; when it is missing or empty, its length field is 0.
		String userName = CCHelperService.mUserId;
		if (!TextUtil.isEmpty(userName)) {
			try {
				byteUserName = userName.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				byteUserName = userName.getBytes();
			}
		}

		int byteDeviceIdLength = 32;// equipment unique identifier length
		byte[] byteDeviceId = InfoUtil.stringToBytes(deviceId,
				byteDeviceIdLength);
		byte[] byteDeviceType = null;
		try {
			byteDeviceType = phoneType.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			byteDeviceType = phoneType.getBytes();
		}
		// default head size
		int length = 18 + byteDeviceIdLength + byteDeviceType.length;
		length += byteAppName.length;
		if (byteUserName != null) {
			length += byteUserName.length;
		}
		byte[] sendbyte = new byte[length];
		// message type
		sendbyte[0] = 2;
		sendbyte[1] = 0;
		// body Length
		length -= 6;
		sendbyte[2] = (byte) (length >> 24);
		sendbyte[3] = (byte) (length >> 16);
		sendbyte[4] = (byte) (length >> 8);
		sendbyte[5] = (byte) length;
		// device identification
		System.arraycopy(byteDeviceId, 0, sendbyte, 6, byteDeviceIdLength);
		// device model
		int deviceTypeLength = byteDeviceType.length;
		sendbyte[38] = (byte) (deviceTypeLength >> 24);
		sendbyte[39] = (byte) (deviceTypeLength >> 16);
		sendbyte[40] = (byte) (deviceTypeLength >> 8);
		sendbyte[41] = (byte) (deviceTypeLength);
		System.arraycopy(byteDeviceType, 0, sendbyte, 42, deviceTypeLength);
		int posi = 42 + deviceTypeLength;
		// package name
		int appNameLength = byteAppName.length;
		sendbyte[posi++] = (byte) (appNameLength >> 24);
		sendbyte[posi++] = (byte) (appNameLength >> 16);
		sendbyte[posi++] = (byte) (appNameLength >> 8);
		sendbyte[posi++] = (byte) (appNameLength);
		System.arraycopy(byteAppName, 0, sendbyte, posi, appNameLength);
		posi = posi + appNameLength;
		// Fill user name
		int userNameLength = 0;
		if (byteUserName != null) {
			userNameLength = byteUserName.length;
		}
		sendbyte[posi++] = (byte) (userNameLength >> 24);
		sendbyte[posi++] = (byte) (userNameLength >> 16);
		sendbyte[posi++] = (byte) (userNameLength >> 8);
		sendbyte[posi++] = (byte) userNameLength;
		if (userNameLength > 0) {
			System.arraycopy(byteUserName, 0, sendbyte, posi,
					userNameLength);
			posi = posi + userNameLength;
		}
		sendBytes(sendbyte);
	}

	/**
	 * socket connection status
	 * 
	 * @param statusCode
	 *            connection status code
	 */
	@Override
	protected void onConnectStatus(int statusCode) {
		// Status codes are used directly as handler message codes (0, 1 or 2). They must not
		// collide with 3 and 4, which onReceive posts.
		handler.obtainMessage(statusCode).sendToTarget();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					listener.onBrokerConnected();
				}
				break;
			case 2:
				if (listener != null) {
					listener.onBrokerConnectedFailed();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onReceiveServerIpFailed();
				}
				break;
			case 4:
				if (listener != null) {
					listener.onReceiveServerIp((String) msg.obj);
				}
				break;
			case 1:
				// IO errors that arrive after release are not reported.
				if (listener != null && !released) {
					listener.onBrokerSocketIOException();
				}
				break;
			default:
				break;
			}
		}
	};

	public interface OnBrokerConnectorListener {
		/**
		 * connected success
		 */
		void onBrokerConnected();

		/**
		 * connected failed
		 */
		void onBrokerConnectedFailed();

		/**
		 * connected io exception
		 */
		void onBrokerSocketIOException();

		/**
		 * server ip received
		 */
		void onReceiveServerIp(String serverIp);

		/**
		 * get server ip failed
		 */
		void onReceiveServerIpFailed();
	}
}
