/*
 * Drives a GraphicHandle built from the given connector and session. Each loop pass sleeps 200 ms
 * and then calls graphicHandle.start, so start runs again on every pass until the thread is
 * halted. halt stops the handle before it sets the inherited loop flag.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.graphic.CCHelperGraphicConnector;
import com.zalnolio.cloudcc.graphic.GraphicHandle;
import com.zalnolio.cloudcc.graphic.GraphicSession;

public class CCHelperGraphicSendThread extends BaseThread {

	private GraphicHandle graphicHandle;

	public CCHelperGraphicSendThread(CCHelperGraphicConnector connector, GraphicSession graphicSession) {
		this.setDaemon(true);
		this.setName("CCHelperGraphicSendThread");
		graphicHandle = new GraphicHandle(connector, graphicSession);
	}

	@Override
	public void halt() {
		graphicHandle.stop();
		super.halt();
	}

	@Override
	public void handle() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		graphicHandle.start();
	}
}
