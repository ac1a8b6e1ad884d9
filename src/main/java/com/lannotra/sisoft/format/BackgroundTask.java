package com.lannotra.sisoft.format;

import android.app.Activity;

import com.lannotra.sisoft.youtube.BackgroundLoadTask;

/**
 * BackgroundLoadTask under the hook names some screens use: doInBackground or runInBackground
 * run on the worker thread, then onPostExecute or onComplete on the UI thread, unless the task
 * was cancelled. A subclass overrides the pair it uses.
 */
public abstract class BackgroundTask extends BackgroundLoadTask {

	public BackgroundTask(Activity activity) {
		super(activity);
	}

	@Override
	protected void doWork() {
		doInBackground();
		runInBackground();
	}

	@Override
	protected void onFinished() {
		onPostExecute();
		onComplete();
	}

	protected void doInBackground() {
	}

	protected void runInBackground() {
	}

	protected void onPostExecute() {
	}

	protected void onComplete() {
	}
}
