/*
 * Runs the UDP audio link to a server and reports its outcome as package-local broadcasts. When
 * the connector reports a connection, a receive thread starts, up to three hellos go out one
 * second apart and a five-second timeout (handler message 1) is armed. Success is broadcast only
 * when the server respond and the provider NAT address both arrive while message 1 is still
 * pending, so that pending message doubles as the waiting flag; otherwise the timeout broadcast
 * fires.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.thread.CCHelperServerUdpReceiveThread;
import com.zalnolio.cloudcc.utils.CCHelperCommon;
import com.zalnolio.cloudcc.utils.InfoUtil;

public class CCHelperServerUdpManager implements CCHelperServerUdpConnector.OnServerUdpConnectorListener {

	private static CCHelperServerUdpManager instance;

	private CCHelperLogger logger = CCHelperLogger.getInstance();

	private CCHelperServerUdpConnector connector;
	private CCHelperServerUdpReceiveThread receiveThread;

	private Context context;

	private ReceiveAudio receiveAudio;

	private int helloCount = 0;

	private boolean responded = false;
	private boolean natAddressSet = false;

	/**
	 * Message 0 drives hello retries and message 1 is the respond timeout; the no-argument Handler
	 * uses the looper of the thread that first builds this singleton.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				retrySendServerHello();
				break;
			case 1:
				handleRespondTimeout();
				break;
			}
		}
	};

	/**
	 * Trace: sends at 0, 1 and 2 s raise helloCount to 3, and the run at 3 s only logs and stops
	 * rescheduling; onServerUdpRespond removes message 0 to end retries early.
	 */
	private void retrySendServerHello() {
		logger.d("sendServerHello--->" + helloCount);
		if (helloCount < 3) {
			if (connector != null) {
				connector.sendServerHello();
			}
			helloCount++;
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}

	private void handleRespondTimeout() {
		broadcastRespondTimeout();
	}

	private void broadcastRespondTimeout() {
		if (context != null) {
			Intent intent = new Intent(
					CCHelperCommon.ACTION_SERVER_UDP_RESPOND_TIMEOUT);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private void broadcastConnectFailed() {
		if (context != null) {
			Intent intent = new Intent(
					CCHelperCommon.ACTION_SERVER_UDP_CONNECT_FAILED);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private void broadcastSuccess() {
		if (context != null) {
			Intent intent = new Intent(CCHelperCommon.ACTION_SERVER_UDP_SUCCESS);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private void broadcastDisconnect() {
		if (context != null) {
			Intent intent = new Intent(
					CCHelperCommon.ACTION_SERVER_UDP_DISCONNECT);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private CCHelperServerUdpManager() {
	}

	public static CCHelperServerUdpManager getInstance() {
		synchronized (CCHelperServerUdpManager.class) {
			if (instance == null) {
				instance = new CCHelperServerUdpManager();
			}
			return instance;
		}
	}

	public void init(Context context) {
		this.context = context;
		this.connector = new CCHelperServerUdpConnector();
		this.connector.setOnServerUdpConnectorListener(this);
	}

	/**
	 * Unlike stop(), this also drops context and connector, so connectServer sends nothing until
	 * init runs again.
	 */
	public void release() {
		if (connector != null) {
			connector.setOnServerUdpConnectorListener(null);
		}
		stop();

		context = null;
		connector = null;
	}

	public void stop() {
		this.receiveAudio = null;

		// Removing message 1 also blocks any later success broadcast, since both success paths
		// require it to be pending.
		handler.removeMessages(0);
		handler.removeMessages(1);

		stopReceiveThread();

		if (connector != null) {
			connector.release();
		}
	}

	/**
	 * A null or empty ip broadcasts connect-failed; otherwise the id is derived from
	 * CCHelperService.mUserId.
	 */
	public void connectServer(String ip) {
		if (TextUtils.isEmpty(ip)) {
			logger.e("Udp connectServer serverIp is empty");
			broadcastConnectFailed();
		} else {
			if (this.connector != null) {
				if (context != null) {
					String id = InfoUtil.getMD5Id(context,
							CCHelperService.mUserId);
					this.connector.connectServer(ip, id);
				}
			}
		}
	}

	public void sendAudioRecordData(byte[] data) {
		if (this.connector != null) {
			this.connector.sendAudioRecordData(data);
		}
	}

	public void setReceiveAudio(ReceiveAudio receiveAudio) {
		this.receiveAudio = receiveAudio;
	}

	public void setProviderNatAddress(String ip, int port) {
		logger.d("setProviderNatAddress--->" + ip + " -->" + port);

		if (this.connector != null) {
			// The int port is narrowed to short: 40000 becomes -25536, and the service's
			// missing-extra default of -1 stays -1.
			this.connector.setUdpProviderNatAddress(ip, (short) port);
		}

		// Success is reported once both the server respond and the provider address have arrived
		if (this.responded && handler.hasMessages(1)) {
			handler.removeMessages(1);
			broadcastSuccess();
		} else if (handler.hasMessages(1)) {
			natAddressSet = true;
		}
	}

	public void handleProviderUdpConnectionResult(boolean result) {
		logger.d("provider udp detect result:" + result);
		// Only a failure during the wait counts, ending it with connect-failed; a true result
		// changes nothing.
		if (!result && handler.hasMessages(1)) {
			handler.removeMessages(1);
			broadcastConnectFailed();
		}
	}

	private void startReceiveThread() {
		logger.d("stat udp receive thread");
		stopReceiveThread();
		if (connector != null) {
			receiveThread = new CCHelperServerUdpReceiveThread(connector);
			receiveThread.start();
		}
	}

	private void stopReceiveThread() {
		logger.d("stop udp receive thread");
		if (receiveThread != null) {
			if (receiveThread.isAlive() && !receiveThread.isHalted()) {
				receiveThread.halt();
			}
		}
		receiveThread = null;
	}

	@Override
	public void onServerUdpConnected() {
		logger.d("Udp server connected");
		// Clears both success halves and any messages left from an earlier attempt before the
		// first hello and the timeout.
		this.helloCount = 0;
		this.responded = false;
		this.natAddressSet = false;
		startReceiveThread();
		handler.removeMessages(0);
		handler.removeMessages(1);
		handler.sendEmptyMessage(0);
		handler.sendEmptyMessageDelayed(1, 5000);
	}

	@Override
	public void onServerUdpConnectedFailed() {
		logger.d("Udp server connect failed");
		broadcastConnectFailed();
	}

	@Override
	public void onServerUdpSocketException() {
		logger.d("Udp socket exception");
		broadcastDisconnect();
	}

	@Override
	public void onServerUdpAudioData(byte[] data) {
		if (receiveAudio != null) {
			receiveAudio.onReceiveAudioData(data);
		}
	}

	@Override
	public void onServerUdpRespond() {
		// Only the first respond during the wait counts. Trace: a respond at 1.5 s sets responded
		// and stops hellos; a NAT address at 3 s then broadcasts success, or else the timeout
		// fires at 5 s.
		if (!responded && handler.hasMessages(1)) {
			handler.removeMessages(0);
			responded = true;
			if (natAddressSet) {
				handler.removeMessages(1);
				broadcastSuccess();
			}
		}
	}

}
