package com.quavivia.manager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.obvorix.linode.LinodeException;

import java.lang.ref.WeakReference;

import roboguice.RoboGuice;

/**
 * Runs exceptionalLabor() in the background and hands its result to onComplete() on the main
 * thread. The caller is held weakly, so a task never keeps a finished screen alive; onComplete
 * gets null for a caller that has been collected. A cancelled task delivers nothing.
 *
 * @param <C> the activity or fragment that started the task
 * @param <R> the result type
 */
public abstract class BaseTask<C, R> {

	protected ApiClient mApiClient;
	protected LocalBroadcastManager mBroadcastManager;

	private final WeakReference<C> mCallerRef;
	/**
	 * One AsyncTask per BaseTask, so run() may be called only once; a second executeOnExecutor
	 * throws IllegalStateException.
	 */
	private final Worker mWorker = new Worker();

	/**
	 * Must be built on the main thread: the injector and broadcast manager are looked up here.
	 */
	public BaseTask(C caller, Context context) {
		// Only the caller is held weakly; the context is used here and is not kept.
		mCallerRef = new WeakReference<C>(caller);
		mApiClient = RoboGuice.getInjector(context).getInstance(ApiClient.class);
		mBroadcastManager = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Starts the task. Tasks run side by side, so a slow call does not hold up the others.
	 */
	public BaseTask<C, R> run() {
		mWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return this;
	}

	public boolean cancel(boolean mayInterruptIfRunning) {
		return mWorker.cancel(mayInterruptIfRunning);
	}

	/**
	 * The background work; runs off the main thread.
	 */
	protected abstract R exceptionalLabor() throws LinodeException;

	/**
	 * Runs on the main thread. On failure result is null and error is set.
	 */
	protected abstract void onComplete(C caller, R result, LinodeException error);

	/**
	 * False for a caller that is gone, an activity that is finishing or a fragment that is no
	 * longer added, i.e. whenever its views should not be touched.
	 */
	protected boolean isCallerValid(C caller) {
		if (caller == null) {
			return false;
		} else if (caller instanceof Activity) {
			return !((Activity) caller).isFinishing();
		} else if (caller instanceof Fragment) {
			return ((Fragment) caller).isAdded();
		}
		return true;
	}

	private class Worker extends AsyncTask<Void, Void, R> {
		/**
		 * Set in doInBackground and read in onPostExecute; AsyncTask orders these across the two
		 * threads.
		 */
		private LinodeException mError;

		@Override
		protected R doInBackground(Void... params) {
			try {
				// Only LinodeException becomes an error for onComplete. Any other exception
				// escapes doInBackground and is never delivered.
				return exceptionalLabor();
			} catch (LinodeException e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(R result) {
			// AsyncTask calls onCancelled instead of this once cancel() was called.
			onComplete(mCallerRef.get(), result, mError);
		}
	}
}
