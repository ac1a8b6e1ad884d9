package com.lannotra.sisoft.format;

import android.app.Activity;

import com.lannotra.sisoft.youtube.BackgroundLoadTask;

/**
 * BackgroundLoadTask under the hook names some screens use: doInBackground runs on the worker
 * thread, then onPostExecute on the UI thread, unless the task was cancelled.
 */
public abstract class BackgroundTask extends BackgroundLoadTask {

	public BackgroundTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void doWork() {
		doInBackground();
	}

	@Override
	protected void onFinished() {
		onPostExecute();
	}

	/**
	 * Both hooks are empty by default, and a subclass overrides only those it needs.
	 */
	protected void doInBackground() {
	}

	protected void onPostExecute() {
	}
}
