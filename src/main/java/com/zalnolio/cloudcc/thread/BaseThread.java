/*
 * Generic worker loop: run calls handle repeatedly until halt() sets the flag, and an IOException
 * from handle is printed and then halts the thread. halt does not interrupt, so a blocked handle
 * has to return before the stop is seen.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.CCHelperLogger;

import java.io.IOException;

public abstract class BaseThread extends Thread {
	protected volatile boolean halted = false;
	protected CCHelperLogger logger = CCHelperLogger.getInstance();

	public void halt() {
		halted = true;
	}

	public boolean isHalted() {
		return halted;
	}

	@Override
	public void run() {
		logger.d(Thread.currentThread().getName() + " start");
		while (!halted) {
			try {
				handle();
			} catch (IOException e) {
				e.printStackTrace();
				halt();
			}
		}
		logger.d(Thread.currentThread().getName() + " stop");
	}

	public abstract void handle() throws IOException;
}
