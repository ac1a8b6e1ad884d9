package com.lannotra.sisoft.youtube;

import android.app.Activity;
import android.content.Context;

public abstract class BackgroundLoadTask extends Thread {

	private Context context;
	private boolean cancelled = false;

	public BackgroundLoadTask(Activity context) {
		this.context = context;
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
		if (!cancelled && context != null) {
			((Activity) context).runOnUiThread(new Runnable() {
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

	public void cancel() {
		this.cancelled = true;
		interrupt();
	}
}
