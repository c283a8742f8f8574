package com.meldevo.android.ui;

import android.support.v4.app.Fragment;

import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.CleanableAsyncTask;

/**
 * Base of the app's fragments, which live in an AppActivity.
 */
public class AppFragment extends Fragment {
	protected GlobalData mGlobalData = GlobalData.getInstance();
	private CleanableAsyncTask mAsyncTask;

	public AppActivity getAppActivity() {
		return (AppActivity) getActivity();
	}

	public void setAsyncTask(CleanableAsyncTask asyncTask) {
		mAsyncTask = asyncTask;
	}

	public CleanableAsyncTask getAsyncTask() {
		return mAsyncTask;
	}

	/**
	 * Scrolls the fragment's list back to its top; fragments with a list override it.
	 */
	public void moveListUp() {
	}
}
