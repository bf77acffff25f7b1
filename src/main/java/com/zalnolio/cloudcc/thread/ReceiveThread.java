/*
 * Daemon thread whose loop calls connector.receiveCommand under its own lock; an IOException from
 * that call halts the thread through BaseThread.run.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Connector;

import java.io.IOException;

public class ReceiveThread extends BaseThread {

	private Connector connector;

	public ReceiveThread(Connector connector) {
		this.connector = connector;
		this.setDaemon(true);
	}

	@Override
	public void handle() throws IOException {
		synchronized (this) {
			if (connector != null) {
				connector.receiveCommand();
			}
		}
	}
}
