/*
 * Frames the provider link on top of Connector. Outgoing audio gets a 2-byte type and a 4-byte
 * big-endian length, and onReceive reads a 2-byte type and, for audio, a 4-byte length before the
 * payload. Status changes and received audio are posted as handler messages, so the listener is
 * called on the thread that built this connector, never on the reading thread.
 */
package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;

import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CCHelperProviderConnector extends Connector {

	public static interface OnProviderConnectorListener {
		void onProviderConnected();

		void onProviderConnectedFailed();

		void onProviderSocketException();

		void onProviderRespond();

		void onProviderAudioData(byte[] audioData);
	}

	private OnProviderConnectorListener listener;
	/**
	 * what values 0 to 3 come from onConnectStatus, and 4 comes from postAudioData, the only path
	 * that puts a byte array in obj. The socket-exception callback is suppressed once released is
	 * set.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listener != null) {
					listener.onProviderConnected();
				}
				break;
			case 1:
				if (listener != null && !released) {
					listener.onProviderSocketException();
				}
				break;
			case 2:
				if (listener != null) {
					listener.onProviderConnectedFailed();
				}
				break;
			case 3:
				if (listener != null) {
					listener.onProviderRespond();
				}
				break;
			case 4:
				if (listener != null) {
					listener.onProviderAudioData((byte[]) msg.obj);
				}
			}
		}
	};

	public void setOnProviderConnectorListener(OnProviderConnectorListener listener) {
		if (this.listener != listener) {
			this.listener = listener;
		}
	}

	public void sendAudioRecordData(byte[] audioData) {
		if (audioData == null || audioData.length == 0) {
			return;
		}
		int length = audioData.length;
		// Six header bytes come before the payload. For 300 bytes of audio the array is 306 long,
		// the type bytes are 0 and 128 cast to a byte, and the length bytes are 0, 0, 1, 44.
		byte[] data = new byte[length + 6];
		// 消息类型 128 (语音数据)
		data[0] = (byte) (128 >> 8);
		data[1] = (byte) 128;

		data[2] = (byte) (length >> 24);
		data[3] = (byte) (length >> 16);
		data[4] = (byte) (length >> 8);
		data[5] = (byte) length;
		System.arraycopy(audioData, 0, data, 6, length);
		sendBytes(data);
	}

	@Override
	protected boolean onReceive(InputStream is) throws IOException {
		boolean ret;
		// Locking on the stream keeps one frame's type, length and payload reads together when
		// more than one thread reads it.
		synchronized (is) {
			logger.d("Thread " + Thread.currentThread().getName()
					+ " decodeServerMessage");
			byte[] type = new byte[2];
			byte[] size = new byte[4];
			ret = readFully(is, type, 2);
			if (ret) {
				short incomingType = InfoUtil.bytesToShort(type, 0);
				logger.d("Incoming ProviderMessage Type is:" + incomingType);
				switch (incomingType) {
				case MessageType.TYPE_TCP_P2P_PROVIDER_RESPOND:
					logger.d("TYPE_TCP_P2P_PROVIDER_RESPOND");
					onConnectStatus(3);
					break;
				case MessageType.TYPE_SERVER_RETURN_CLIENT_VOICE:
					logger.d("TYPE_SERVER_RETURN_CLIENT_VOICE");
					ret = readFully(is, size, 4);
					if (!ret) {
						break;
					}

					int length = InfoUtil.bytesToInt(size, 0);
					// A length with the top bit set decodes as negative and ends the read with
					// false before any payload is allocated.
					if (length < 0) {
						logger.e("Receive Provider Message Length Error......");
						ret = false;
						break;
					}
					byte[] audio = readPayload(is, length);
					if (audio == null) {
						ret = false;
						break;
					}

					postAudioData(audio);
					break;
				default:
					logger.e("Receive Provider Message Type Error......");
					break;
				}
			}
		}
		return ret;
	}

	private byte[] readPayload(InputStream is, int length) throws IOException {
		// Reads in chunks of at most 8192 bytes, so memory grows with the data actually received
		// rather than the declared length; for example, 20000 bytes arrive as 8192, 8192 and 3616.
		// Any failed readFully returns null.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		int remaining = length;
		while (remaining > 0) {
			int n = Math.min(remaining, 8192);
			byte[] chunk = new byte[n];
			if (!readFully(is, chunk, n)) {
				return null;
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	private void postAudioData(byte[] audio) {
		Message msg = handler.obtainMessage(4);
		msg.obj = audio;
		msg.sendToTarget();
	}

	@Override
	protected void onConnectStatus(int status) {
		// The status value becomes the message code directly, so callers must pass one of the
		// codes the handler handles.
		handler.obtainMessage(status).sendToTarget();
	}

}
