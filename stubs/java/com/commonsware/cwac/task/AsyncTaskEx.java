/*
 * Stand-in for the CWAC AsyncTaskEx library, which no registry serves. It keeps the members the
 * project calls (execute, getStatus, Status and the four overrides) and hands the work on to
 * android.os.AsyncTask, run on its thread pool as AsyncTaskEx ran its tasks.
 */
package com.commonsware.cwac.task;

import android.os.AsyncTask;

public abstract class AsyncTaskEx<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private final AsyncTask<Params, Progress, Result> task = new AsyncTask<Params, Progress, Result>() {
		@Override
		protected void onPreExecute() {
			AsyncTaskEx.this.onPreExecute();
		}

		@Override
		protected Result doInBackground(Params... params) {
			return AsyncTaskEx.this.doInBackground(params);
		}

		@Override
		protected void onPostExecute(Result result) {
			AsyncTaskEx.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			AsyncTaskEx.this.onCancelled();
		}
	};

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		return this;
	}

	public final Status getStatus() {
		return Status.valueOf(task.getStatus().name());
	}
}
