package com.lannotra.sisoft.youtube;

import android.app.Activity;

/**
 * Worker thread whose onFinished runs on the activity's UI thread. A cancel() before doWork
 * starts, or before it ends, skips onFinished.
 */
public abstract class BackgroundLoadTask extends Thread {

	private Activity activity;
	private boolean cancelled = false;

	public BackgroundLoadTask(Activity activity) {
		this.activity = activity;
		cancelled = false;
	}

	@Override
	public void run() {
		super.run();
		// Prevent execution with previously cancelled signal
		if (!cancelled) {
			doWork();
		}
		// Prevent finalizing with previously cancelled signal or null activity
		if (!cancelled && activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFinished();
				}
			});
		}
	}

	protected abstract void doWork();

	protected void onFinished() {
	}

	/**
	 * The flag stops pending steps. Interrupt only breaks doWork out of blocking calls that
	 * respond to it.
	 */
	public void cancel() {
		this.cancelled = true;
		interrupt();
	}
}
