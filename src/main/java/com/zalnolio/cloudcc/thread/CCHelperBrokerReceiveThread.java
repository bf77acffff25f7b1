/*
 * Gives a ReceiveThread its own thread name; all receiving behaviour is inherited.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Connector;

public class CCHelperBrokerReceiveThread extends ReceiveThread {

	public CCHelperBrokerReceiveThread(Connector connector) {
		super(connector);

		this.setName("CCHelperBrokerReceiveThread");
	}
}
