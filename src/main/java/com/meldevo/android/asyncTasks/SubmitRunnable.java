/*
 * Runs on the Submitter's Handler after the delay and starts a fresh task with the Submitter's
 * latest array, since an AsyncTask executes only once.
 */
package com.meldevo.android.asyncTasks;

import android.util.SparseIntArray;

class SubmitRunnable implements Runnable {
	
	final SubmitFavoritesAsyncTask.Submitter submitter;
	
	SubmitRunnable(SubmitFavoritesAsyncTask.Submitter submitter) {
		this.submitter = submitter;
	}

	@Override
	public void run() {
		SubmitFavoritesAsyncTask asyncTask = new SubmitFavoritesAsyncTask();
		asyncTask.execute(new SparseIntArray[]{submitter.mSparseIntArray});
	}
	
}
