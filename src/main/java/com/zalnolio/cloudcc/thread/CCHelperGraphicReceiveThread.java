/*
 * Only names the inherited ReceiveThread loop; receiving works exactly as in ReceiveThread.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.Connector;

public class CCHelperGraphicReceiveThread extends ReceiveThread {

	public CCHelperGraphicReceiveThread(Connector connector) {
		super(connector);
		this.setName("CCHelperGraphicReceiveThread");
	}
}
