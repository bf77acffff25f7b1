/*
 * Manages one shared TCP link to a provider on port 8080 and turns connector callbacks into
 * package-scoped broadcasts of P2P success, failure or disconnect. After init, connectProvider
 * asks the connector to connect. On connect, a receive thread starts and a 5-second timeout
 * message is queued. If the provider responds first, the timeout is cancelled and success is
 * posted; otherwise the timeout broadcasts failure and stops. Audio flows in through receiveAudio
 * and out through the connector.
 */
package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.thread.CCHelperProviderReceiveThread;
import com.zalnolio.cloudcc.utils.CCHelperCommon;

public class CCHelperProviderManager extends ServerManager implements
		CCHelperProviderConnector.OnProviderConnectorListener {
	private static CCHelperProviderManager instance = null;

	private CCHelperProviderManager() {
	}

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls all get the same
	 * object.
	 */
	public static CCHelperProviderManager getInstance() {
		synchronized (CCHelperProviderManager.class) {
			if (instance == null) {
				instance = new CCHelperProviderManager();
			}
			return instance;
		}
	}

	/**
	 * A null or empty address broadcasts failure at once; otherwise the connect happens only if
	 * init has created a connector, and nothing happens before init.
	 */
	public void connectProvider(String providerIp) {
		logger.d("connectProvider:" + providerIp);
		if (TextUtils.isEmpty(providerIp)) {
			logger.e("connectProvider providerIp is null");
			broadcastP2pFailed();
		} else {
			if (null != connector) {
				connector.connect(providerIp, 8080);
			}
		}
	}

	@Override
	public void init(Context context) {
		this.context = context;
		// Registers this manager as listener so connector events reach the onProvider callbacks
		// below.
		connector = new CCHelperProviderConnector();
		((CCHelperProviderConnector) connector)
				.setOnProviderConnectorListener(this);
	}

	@Override
	public void release() {
		if (connector != null) {
			((CCHelperProviderConnector) connector)
					.setOnProviderConnectorListener(null);
		}
		stop();
		// Drops a pending connect timeout so it cannot broadcast failure after release.
		messageHandler.removeMessages(0);
		connector = null;
		this.context = null;
	}

	protected void startReceiveThread() {
		// Stops any earlier receive thread first so a reconnect does not leave two readers on one
		// connector.
		stopReceiveThread();
		if (connector != null) {
			receiveThread = new CCHelperProviderReceiveThread(connector);
			receiveThread.start();
		}
	}

	@Override
	public void onProviderConnected() {
		startReceiveThread();
		// 开启检查连接成功的定时器
		if (messageHandler != null) {
			messageHandler.sendEmptyMessageDelayed(0, 5000);
		}
	}

	@Override
	public void onProviderSocketException() {
		broadcastP2pDisconnected();
	}

	@Override
	public void onProviderRespond() {
		if (messageHandler != null) {
			// Only a response while the timeout is still queued counts; later responses find no
			// message 0 and post no further success.
			boolean hasConnectTimeOutMsg = messageHandler.hasMessages(0);
			if (hasConnectTimeOutMsg) {
				messageHandler.removeMessages(0);
				// 发送连接成功的消息
				messageHandler.sendEmptyMessage(1);
			}
		}
	}

	@Override
	public void onProviderAudioData(byte[] data) {
		if (receiveAudio != null) {
			receiveAudio.onReceiveAudioData(data);
		}
	}

	@Override
	public void onProviderConnectedFailed() {
		broadcastP2pFailed();
		stop();
	}

	public void sendAudioRecordData(byte[] data) {
		if (connector != null) {
			((CCHelperProviderConnector) connector).sendAudioRecordData(data);
		}
	}

	/**
	 * Message 0 is the connect timeout and 1 is success; the handler runs on the looper of the
	 * thread that first called getInstance.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				handleConnectTimeout();
				break;
			case 1:
				broadcastP2pSuccess();
				break;
			default:
				break;
			}
		}
	};

	private void handleConnectTimeout() {
		broadcastP2pFailed();
		stop();
	}

	/**
	 * 
	 * 方法说明：发送p2p连接成功的广播
	 */
	private void broadcastP2pSuccess() {
		if (context != null) {
			Intent intent = new Intent(CCHelperCommon.ACTION_TCP_P2P_SUCCESS);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	/**
	 * 
	 * 方法说明：发送p2p连接失败的广播
	 */
	private void broadcastP2pFailed() {
		if (context != null) {
			Intent intent = new Intent(CCHelperCommon.ACTION_TCP_P2P_FAILED);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	/**
	 * 
	 * 方法说明：p2p连接断开
	 */
	private void broadcastP2pDisconnected() {
		if (context != null) {
			Intent intent = new Intent(
					CCHelperCommon.ACTION_TCP_P2P_DISCONNECTED);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

}
