/*
 * Wraps a Runner in an AsyncTask: its background work runs on a worker thread, and then onFinish
 * runs on the UI thread.
 */
package com.alrelia.todaychina.util;

import android.os.AsyncTask;

public class SimpleTask extends AsyncTask<Void, Void, Void> {
	private final Runner runner;

	public SimpleTask(Runner runner) {
		this.runner = runner;
	}

	@Override
	protected Void doInBackground(Void... params) {
		runner.doInBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// AsyncTask calls this only after doInBackground returns, and skips it if the task is
		// cancelled.
		runner.onFinish();
	}
}
