package com.zalnolio.cloudcc.graphic;

import android.os.Handler;
import android.os.Message;

import com.zalnolio.cloudcc.Connector;
import com.zalnolio.cloudcc.message.MessageData;
import com.zalnolio.cloudcc.message.MessageType;
import com.zalnolio.cloudcc.utils.InfoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Connection to the server's screen-sharing channel. Messages both ways are a 2-byte type, a 4-byte
 * body length and the body.
 */
public class CCHelperGraphicConnector extends Connector {

	public static final int GRAPHIC_PORT = 8092;

	public static interface OnGraphicConnectorListener {
		void onGraphicConnected();

		void onGraphicConnectedFailed();

		void onGraphicSocketException();
	}

	private OnGraphicConnectorListener listener;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (listener == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				listener.onGraphicConnected();
				break;
			case 1:
				if (!released) {
					listener.onGraphicSocketException();
				}
				break;
			case 2:
				listener.onGraphicConnectedFailed();
				break;
			}
		}
	};

	public void setOnGraphicConnectorListener(OnGraphicConnectorListener listener) {
		this.listener = listener;
	}

	public void sendLogin(String clientId) {
		sendMessage(MessageType.TYPE_CLIENT_LOGIN_VIDEO, Arrays.copyOf(InfoUtil.stringToBytes(clientId,
				MessageData.LENGTH_VIDEO_LOGIN_CLIENT_ID), MessageData.LENGTH_VIDEO_LOGIN_CLIENT_ID));
	}

	public void sendFrame(byte[] image) {
		sendMessage(MessageType.TYPE_CLIENT_VIDEO_UPDATE, image);
	}

	@Override
	protected boolean onReceive(InputStream is) throws IOException {
		byte[] head = new byte[6];
		readFully(is, head, 6);
		int length = InfoUtil.bytesToInt(head, 2);
		readFully(is, new byte[length], length);
		logger.d("Incoming graphic message type:" + InfoUtil.bytesToShort(head, 0));
		return true;
	}

	@Override
	protected void onConnectStatus(int status) {
		handler.obtainMessage(status).sendToTarget();
	}
}
