package org.me.core;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask-shaped task whose every instance runs on a thread of its own, so long-running tasks
 * (camera, servers, clients) run side by side. Progress and results reach the main thread as in
 * AsyncTask.
 */
public abstract class MultiThreded<Params, Progress, Result> {

	/**
	 * A new thread for each task.
	 */
	private static final Executor THREAD_PER_TASK = new Executor() {
		@Override
		public void execute(Runnable command) {
			new Thread(command, "Remote Camera Task").start();
		}
	};

	private final Task mTask = new Task();

	protected MultiThreded() {
	}

	/**
	 * Starts the task once; a second call throws IllegalStateException as AsyncTask does.
	 */
	@SafeVarargs
	public final void execute(Params... params) {
		mTask.executeOnExecutor(THREAD_PER_TASK, params);
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return mTask.cancel(mayInterruptIfRunning);
	}

	protected final boolean isCancelled() {
		return mTask.isCancelled();
	}

	@SafeVarargs
	protected final void publishProgress(Progress... values) {
		mTask.progress(values);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	@SuppressWarnings("unchecked")
	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	private final class Task extends AsyncTask<Params, Progress, Result> {

		@SuppressWarnings("unchecked")
		void progress(Progress... values) {
			publishProgress(values);
		}

		@Override
		protected void onPreExecute() {
			MultiThreded.this.onPreExecute();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Result doInBackground(Params... params) {
			return MultiThreded.this.doInBackground(params);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onProgressUpdate(Progress... values) {
			MultiThreded.this.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Result result) {
			MultiThreded.this.onPostExecute(result);
		}

		@Override
		protected void onCancelled() {
			MultiThreded.this.onCancelled();
		}
	}
}
