/*
 * Drives a repeating heartbeat on a java.util.Timer thread: start schedules a task that calls the
 * listener's onSendHeart after delay milliseconds and then every period milliseconds, doing
 * nothing on a tick while no listener is set.
 */
package com.zalnolio.cloudcc;

import java.util.Timer;
import java.util.TimerTask;

public class HeartTimer {
	private long period = 0;
	private long delay = 0;
	private Timer timer;
	private TimerTask task;
	private OnHeartTimerListener listener;

	public HeartTimer(long initialDelay, long intervalPeriod) {
		delay = initialDelay;
		period = intervalPeriod;
	}

	public void setOnHeartTimerListener(OnHeartTimerListener listener) {

		if (this.listener != listener) {
			this.listener = listener;
		}

	}

	private class HeartTask extends TimerTask {

		@Override
		public void run() {
			if (listener != null) {
				listener.onSendHeart();
			}
		}

	}

	
	public interface OnHeartTimerListener {
		public void onSendHeart();
	}

	/**
	 * start timer
	 */
	public void start() {

		// Dropping any earlier schedule first keeps repeated starts from leaving two timers
		// firing.
		cancel();
		timer = new Timer();
		task = new HeartTask();
		timer.schedule(task, delay, period);
	}

	/**
	 * stop timer
	 */
	public void cancel() {

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (task != null) {
			task.cancel();
			task = null;
		}

	}

}
