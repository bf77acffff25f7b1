package com.zalnolio.cloudcc.graphic;

import android.content.Context;
import android.content.Intent;

import com.zalnolio.cloudcc.CCHelperManager;
import com.zalnolio.cloudcc.CCHelperService;
import com.zalnolio.cloudcc.ServerManager;
import com.zalnolio.cloudcc.thread.CCHelperGraphicReceiveThread;
import com.zalnolio.cloudcc.thread.CCHelperGraphicSendThread;
import com.zalnolio.cloudcc.utils.CCHelperCommon;

/**
 * Screen sharing: on the server's video request connects the screen-sharing channel, logs in and
 * sends frames until stopped; reports the connect result and a dropped channel as broadcasts.
 */
public class CCHelperGraphicManager extends ServerManager implements
		CCHelperGraphicConnector.OnGraphicConnectorListener {
	private static CCHelperGraphicManager instance;

	private GraphicSession session;
	private CCHelperGraphicSendThread sendThread;

	private CCHelperGraphicManager() {
	}

	public static CCHelperGraphicManager getInstance() {
		synchronized (CCHelperGraphicManager.class) {
			if (instance == null) {
				instance = new CCHelperGraphicManager();
			}
			return instance;
		}
	}

	@Override
	public void init(Context context) {
		this.context = context;
		connector = new CCHelperGraphicConnector();
		((CCHelperGraphicConnector) connector).setOnGraphicConnectorListener(this);
	}

	@Override
	public void release() {
		if (connector != null) {
			((CCHelperGraphicConnector) connector).setOnGraphicConnectorListener(null);
		}
		stop();
		connector = null;
		context = null;
	}

	public void startVideo(String serverIp, int scale, int maxSize) {
		stop();
		session = new GraphicSession(scale, maxSize);
		if (connector != null) {
			connector.connect(serverIp, CCHelperGraphicConnector.GRAPHIC_PORT);
		}
	}

	/**
	 * The floating view's video button: no frames are sent while paused.
	 */
	public void setPaused(boolean paused) {
		if (session != null) {
			session.paused = paused;
		}
	}

	@Override
	public void stop() {
		if (sendThread != null) {
			sendThread.halt();
			sendThread = null;
		}
		super.stop();
	}

	@Override
	public void onGraphicConnected() {
		((CCHelperGraphicConnector) connector).sendLogin(CCHelperService.mUserId);
		receiveThread = new CCHelperGraphicReceiveThread(connector);
		receiveThread.start();
		sendThread = new CCHelperGraphicSendThread((CCHelperGraphicConnector) connector, session);
		sendThread.start();
		broadcast(new Intent(CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT).putExtra(
				CCHelperCommon.EXTRA_VIDEO_CONNECT_RESULT, true));
	}

	@Override
	public void onGraphicConnectedFailed() {
		broadcast(new Intent(CCHelperCommon.ACTION_VIDEO_CONNECT_RESULT).putExtra(
				CCHelperCommon.EXTRA_VIDEO_CONNECT_RESULT, false));
	}

	@Override
	public void onGraphicSocketException() {
		stop();
		broadcast(new Intent(CCHelperCommon.ACTION_VIDEO_DISCONNECT));
	}

	private void broadcast(Intent intent) {
		if (context != null) {
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent, CCHelperManager.permission(context));
		}
	}
}
