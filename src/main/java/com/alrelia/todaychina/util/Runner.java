package com.alrelia.todaychina.util;

/** Work for a SimpleTask: doInBackground runs on a worker thread, onFinish on the UI thread. */
public interface Runner {
	void doInBackground();

	/**
	 * Runs after doInBackground returns, unless the task was cancelled.
	 */
	void onFinish();
}
