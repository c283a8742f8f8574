/*
 * Sends queued favorite changes to the server. Submitter debounces calls: each submit replaces the
 * pending array and restarts a five-second delay, after which SubmitRunnable starts a new task
 * with the latest array. The task saves local poll data, then for each poll id sends a POST or
 * DELETE according to its current local favorite flag. It then rewrites the same array to hold
 * only the failed ids and returns how many failed.
 */
package com.meldevo.android.asyncTasks;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.WebHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;

public class SubmitFavoritesAsyncTask extends AsyncTask<SparseIntArray, Integer, Integer> {

	private static final String TAG="SubmitFavoritesAsyncTask";
	
	public SubmitFavoritesAsyncTask() {
		super();
	}

	@Override
	public synchronized Integer doInBackground(SparseIntArray... params) {
		// Missing or null input does no work and reports zero pending.
		if (params.length == 0 || params[0] == null) {
			Log.e(TAG, "Error submitting favorites: SparseIntArray is null");
			return 0;
		}
		
		SparseIntArray favoritesChanges = params[0];
		
		PollsDataManager.getInstance().saveUpdatedData();
		
		AppWebHelper webHelper = AppWebHelper.getInstance();  
		GlobalData globalData = GlobalData.getInstance(); 
		PollsDataManager pollsDataManager = PollsDataManager.getInstance(); 
		
		LinkedList<Integer> faiedSubmissions = new LinkedList<Integer>();
		
		for (int i = favoritesChanges.size()-1; i >= 0; --i) {
			int poll_id = favoritesChanges.valueAt(i);
			PollDBD pollDBD = pollsDataManager.getPollDBD(poll_id);
			// Ids without local data are skipped and, not being recorded as failed, are dropped
			// when the array is cleared.
			if (pollDBD == null)
				continue;
			
			String strUrl = webHelper.getServerUrl() + String.format(globalData.getContext().getString(R.string.mark_favorite_url), poll_id);
			WebHelper.StringResult stringResult;
			// The request follows the poll's current flag, not the change itself, so several
			// toggles of one poll send its final state only once.
			if (pollDBD.is_favorite) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				stringResult = webHelper.stringFromUrlPost(strUrl, nameValuePairs);
			} else {
				stringResult = webHelper.stringFromUrlDelete(strUrl);
			}
			 
			if (stringResult.ErrorCode != ErrorID.None)
				faiedSubmissions.add(poll_id);
		}

		if (favoritesChanges.size() > 0) {
			if (faiedSubmissions.size() == 0)
				Log.d(TAG, favoritesChanges.size()  + " Favorites submitted successfully");
			else
				Log.e(TAG, faiedSubmissions.size() + " failed to submit");
		}
		// Keep only the failed submissions so they can be retried
		favoritesChanges.clear();
		for (int poll_id : faiedSubmissions)
			favoritesChanges.put(poll_id, poll_id);
		
		return favoritesChanges.size();
	}
	
	private static Submitter mSubmitter;
	public static Submitter getSubmitter() {
		// Created on first use; the no-argument Handler binds to the looper of the thread that
		// makes the Submitter.
		if (mSubmitter == null)
			mSubmitter = new Submitter();
		return mSubmitter;
	}
	
	public static class Submitter {
		private static final long SECONDS_BEFORE_SUBMITION = 5;
		private Handler mHandler = new Handler();
		private Runnable mRunnable = new SubmitRunnable(this);
		
		SparseIntArray mSparseIntArray;
		
		public void submit(SparseIntArray sparseIntArray) {
			mSparseIntArray = sparseIntArray;
			mHandler.removeCallbacks(mRunnable);
			// Removing the pending runnable before posting means rapid calls produce a single
			// submission, five seconds after the last one.
			mHandler.postDelayed(mRunnable, SECONDS_BEFORE_SUBMITION*1000);
		}
	}
}
