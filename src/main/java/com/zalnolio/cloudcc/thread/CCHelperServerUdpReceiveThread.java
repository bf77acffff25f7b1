/*
 * Loops on the UDP connector's receiveCommand, holding this thread's lock for each call, and does
 * nothing when the connector is null. handle throws no IOException, so only halt() ends the loop.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.CCHelperServerUdpConnector;

public class CCHelperServerUdpReceiveThread extends BaseThread {

	private CCHelperServerUdpConnector connector;

	public CCHelperServerUdpReceiveThread(CCHelperServerUdpConnector connector) {
		this.connector = connector;
		this.setDaemon(true);
		this.setName("CCHelperServerUdpReceiveThread");
	}

	@Override
	public void handle() {
		synchronized (this) {
			if (connector != null) {
				connector.receiveCommand();
			}
		}
	}
}
