package com.meldevo.android.asyncTasks;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

public class SearchGroupsAsyncTask extends MeldevoAsyncTask {
	private String mSearchString;
	
	public SearchGroupsAsyncTask(Callback callback, String searchString) {
		super(callback);
		mSearchString = searchString;
	}

	@Override
	public Void doInBackground(Void... params) {
		// mSearchString is appended exactly as given, with no encoding here.
		String url = AppWebHelper.getInstance_3().getServerUrl() + GlobalData.getInstance().getContext().getString(R.string.search_url) + mSearchString;
		AppWebHelper.JSONObjectResult mWebResult = AppWebHelper.getInstance_3().JSONObjectfromUrlGet(url);
		if (mWebResult.ErrorCode == -1) {
			Group[] groups = ObjectParser.getInstance().parseUserGroups(mWebResult.JSONObjectContent);
			setResult(groups);
		} else {
			// On failure the result stays null; on success the error stays at the default -1.
			setError(mWebResult.ErrorCode);
		}
		return null;
	}
}
