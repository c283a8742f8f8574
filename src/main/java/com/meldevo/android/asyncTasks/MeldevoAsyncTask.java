/*
 * Base for background tasks that keep a result object and an integer error code. Subclasses set
 * both in doInBackground, and both go to an optional callback on completion.
 */
package com.meldevo.android.asyncTasks;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import com.dortevex.android.utilslib.ErrorID;

public abstract class MeldevoAsyncTask extends AsyncTask<Void, Void, Void> {
	private Object mResult;
	/**
	 * Starts at ErrorID.None, so a subclass that never calls setError reports success.
	 */
	private int mError = ErrorID.None;
	protected Callback mCallback;

	public MeldevoAsyncTask(Callback callback)  {
		mCallback = callback;
	}
	public interface Callback {
		public void onComplete(Object result, int error);
	}
	
	@Override
	protected abstract Void doInBackground(Void... params);

	@Override
	protected void onPostExecute(Void res) {
		if (mCallback != null)
			mCallback.onComplete(mResult, mError);
	}
	
	@SuppressLint("InlinedApi")
	public void execute() {
		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
		// executor is used to let tasks run in parallel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			super.executeOnExecutor(THREAD_POOL_EXECUTOR);
		else
			super.execute();
	}

	// Execute sequentially
	public void executeOnSingleThread() {
		super.execute();
	}

	protected Object getResult() {
		return mResult;
	}

	protected void setResult(Object result) {
		mResult = result;
	}

	protected int getError() {
		return mError;
	}

	protected void setError(int error) {
		mError= error;
	}
}
