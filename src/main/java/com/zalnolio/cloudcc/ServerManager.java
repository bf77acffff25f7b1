package com.zalnolio.cloudcc;

import android.content.Context;

import com.zalnolio.cloudcc.thread.ReceiveThread;

/**
 * connect to server
 */
public abstract class ServerManager {
	protected CCHelperLogger logger = CCHelperLogger.getInstance();
	/**
	 * connect to server
	 */
	protected Connector connector;
	/**
	 * receive connects
	 */
	protected ReceiveThread receiveThread;
	/**
	 * can receive audio
	 */
	protected ReceiveAudio receiveAudio;
	protected Context context;

	/**
	 * init
	 * 
	 * @param context
	 *            Context
	 */
	public abstract void init(Context context);

	/**
	 * stop manager
	 */
	public abstract void release();

	/**
	 * stop
	 */
	public void stop() {
		// Cleared on stop; setReceiveAudio must be called again before the next run.
		receiveAudio = null;
		stopReceiveThread();
		if (connector != null) {
			connector.release();
		}
	}

	/**
	 * stop the receive connects
	 */
	protected void stopReceiveThread() {
		// halt() only a live, not yet halted thread; the field is nulled either way, so a later
		// start needs a new ReceiveThread.
		if (receiveThread != null && receiveThread.isAlive()
				&& !receiveThread.isHalted()) {
			receiveThread.halt();
		}
		receiveThread = null;
	}

	/**
	 * set receive Audio
	 * 
	 * @param receiveAudio
	 *            can receive Audio
	 */
	public void setReceiveAudio(ReceiveAudio receiveAudio) {
		this.receiveAudio = receiveAudio;
	}

}
