/*
 * Base loop for audio worker threads: run calls the subclass's doWork back to back until halt() is
 * called, and it blocks on the thread's own monitor while paused. pauseWork only sets the flag, so
 * a pause takes effect between doWork calls. resumeWork and halt change their flags and then call
 * notifyAll to wake that wait.
 */
package com.zalnolio.cloudcc.thread;

import com.zalnolio.cloudcc.CCHelperLogger;
import com.zalnolio.cloudcc.audio.HandleAudio;

public abstract class AudioThread extends Thread {

	protected HandleAudio handleAudio;
	protected CCHelperLogger logger = CCHelperLogger.getInstance();
	/**
	 * Volatile so run can poll both flags without taking the lock.
	 */
	protected volatile boolean halted = false;
	protected volatile boolean paused = false;

	public void setHandleAudio(HandleAudio handleAudio) {
		this.handleAudio = handleAudio;
	}

	public synchronized void halt() {
		halted = true;
		notifyAll();
	}

	public synchronized boolean isHalt() {
		return halted;
	}

	public synchronized void pauseWork() {
		paused = true;
	}

	public synchronized void resumeWork() {
		logger.d("resumeWork time->"+System.currentTimeMillis());
		paused = false;
		notifyAll();
	}

	public synchronized boolean isPaused() {
		return paused;
	}

	@Override
	public void run() {
		while (!halted) {
			if (paused) {
				synchronized (this) {
					try {
						logger.d("Thread " + Thread.currentThread().getName() + " paused!");
						// A loop instead of a single wait, so a spurious wakeup leaves the thread
						// paused; halt also ends it.
						while (paused && !halted) {
							wait();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			doWork();
		}

		logger.d("Thread " + Thread.currentThread().getName() + " stopped!");
	}

	protected abstract void doWork();
}
