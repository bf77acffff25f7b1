/*
 * Names the inherited ReceiveThread loop; nothing else differs from ReceiveThread's behaviour.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Connector;

public class CCHelperProviderReceiveThread extends ReceiveThread {

	public CCHelperProviderReceiveThread(Connector connector) {
		super(connector);
		this.setName("CCHelperProviderReceiveThread");
	}
}
