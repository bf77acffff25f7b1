package com.zalnolio.cloudcc;

import android.content.Context;
import android.content.Intent;

import com.zalnolio.cloudcc.CCHelperBrokerConnector.OnBrokerConnectorListener;
import com.zalnolio.cloudcc.thread.CCHelperBrokerReceiveThread;
import com.zalnolio.cloudcc.utils.CCHelperCommon;
import com.zalnolio.cloudcc.utils.DeviceInfo;
import com.zalnolio.cloudcc.utils.InfoUtil;

/**
 * manages the connection to the broker
 */
public class CCHelperBrokerManager extends ServerManager implements
		OnBrokerConnectorListener {
	private static CCHelperBrokerManager instance;

	public static CCHelperBrokerManager getInstance() {
		synchronized (CCHelperBrokerManager.class) {
			if (instance == null) {
				instance = new CCHelperBrokerManager();
			}
			return instance;
		}
	}

	private CCHelperBrokerManager() {
	}

	@Override
	public void init(Context context) {
		// A new connector is created on every init, with this manager as its listener.
		this.context = context;
		connector = new CCHelperBrokerConnector();
		((CCHelperBrokerConnector) connector)
				.setOnBrokerConnectorListener(CCHelperBrokerManager.this);
	}

	@Override
	public void release() {
		// Detaching the listener first means messages still queued in the connector's handler are
		// dropped after release.
		if (connector != null) {
			((CCHelperBrokerConnector) connector)
					.setOnBrokerConnectorListener(null);
		}
		stop();
		context = null;
		connector = null;
	}

	/**
	 * starts connecting to the broker
	 * 
	 * @param brokerIp
	 *            broker IP
	 * @param brokerPort
	 *            broker port
	 */
	public void startConnect(String brokerIp, int brokerPort) {
		logger.d("Broker Manager startConnect brokerIp=" + brokerIp
				+ " brokerPort=" + brokerPort);
		if (connector != null) {
			((CCHelperBrokerConnector) connector).connectBroker(brokerIp,
					brokerPort);
		}
	}

	/**
	 * @param error
	 *            1 = no server address returned; 2 = connection failed or io
	 *            exception
	 */
	private void broadcastBrokerFailed(int error) {
		if (context != null) {
			Intent intent = new Intent(
					CCHelperCommon.ACTION_BROKER_FAILED);
			// Limits the broadcast to receivers in this app's own package.
			intent.setPackage(context.getPackageName());
			intent.putExtra(CCHelperCommon.EXTRA_BROKER_FAILED_NAME, error);
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	private void broadcastServerIp(String serverIp) {
		if (context != null) {
			Intent intent = new Intent(CCHelperCommon.ACTION_SERVER_IP);
			intent.setPackage(context.getPackageName());
			intent.putExtra(CCHelperCommon.EXTRA_SERVER_IP, serverIp);
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}

	protected void startReceiveThread() {
		// Any previous receive thread is stopped first, so only one thread reads the socket.
		stopReceiveThread();
		if (connector != null) {
			receiveThread = new CCHelperBrokerReceiveThread(connector);
			receiveThread.start();
		}
	}

	@Override
	public void onBrokerSocketIOException() {
		broadcastBrokerFailed(ConnectionListener.DISCONNECTED);
	}

	@Override
	public void onReceiveServerIp(String serverIp) {
		// The broker session is stopped before receivers learn the server address.
		stop();
		broadcastServerIp(serverIp);
	}

	@Override
	public void onReceiveServerIpFailed() {
		broadcastBrokerFailed(ConnectionListener.RECEIVE_SERVER_IP_FAILED);
	}

	@Override
	public void onBrokerConnected() {
		if (connector != null && context != null) {
			String deviceId = InfoUtil.getDeviceId(context);
			String phoneType = DeviceInfo.getModel();
			String packageName = InfoUtil.getAppPackageName(context);
			((CCHelperBrokerConnector) connector).sendLoginMessage(deviceId,
					phoneType, packageName);
			// The login is sent before the receive thread starts; that thread reads the broker's
			// reply.
			startReceiveThread();
		}
	}

	@Override
	public void onBrokerConnectedFailed() {
		broadcastBrokerFailed(2);
	}
}
