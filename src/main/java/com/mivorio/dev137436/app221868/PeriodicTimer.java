/*
 * Runs a task over and over on the constructing thread's Handler, every intervalMs milliseconds
 * (500 by default), until stop removes the pending tick.
 */
package com.mivorio.dev137436.app221868;

import android.os.Handler;

public final class PeriodicTimer {
	int intervalMs = 500;
	Runnable task;
	
	public PeriodicTimer(Runnable task) {
		this.task = task;
		tick = new Runnable() {
			@Override
			public void run() {
				// A tick reschedules itself only while task is non-null, and the running check in
				// start keeps the tick from being posted twice.
				if (PeriodicTimer.this.task != null) {
					PeriodicTimer.this.task.run();
					handler.postDelayed(tick, intervalMs);
				}
			}			
		};
		handler = new Handler();
	}
	
	public void start() {
		if (! this.running) {
			handler.postDelayed(tick, intervalMs);
			this.running = true;
		}
	}
	
	public void stop() {
		handler.removeCallbacks(tick);
		this.running = false;
	}
	
	Handler handler;
	private boolean running;
	Runnable tick;
}
