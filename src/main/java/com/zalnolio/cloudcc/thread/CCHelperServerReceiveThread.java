/*
 * Gives a ReceiveThread its own thread name; receiving is all inherited.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Connector;

public class CCHelperServerReceiveThread extends ReceiveThread {

	public CCHelperServerReceiveThread(Connector connector) {
		super(connector);
		this.setName("CCHelperServerReceiveThread");
	}
}
