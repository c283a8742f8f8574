/*
 * Searches groups on the server for a text query in the background. On success the JSON reply is
 * parsed into a Group array that becomes the callback result. On failure only the error is set and
 * the result stays null.
 */
package com.meldevo.android.asyncTasks;

import android.net.Uri;

import com.dortevex.android.utilslib.ErrorID;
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
		// The query is URI-encoded before being appended, so spaces and reserved characters can't
		// break the URL.
		String url = AppWebHelper.getInstance().getServerUrl() + GlobalData.getInstance().getContext().getString(R.string.search_url) + Uri.encode(mSearchString);
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlGet(url);
		if (webResult.ErrorCode == ErrorID.None) {
			Group[] groups = ObjectParser.getInstance().parseUserGroups(webResult.JSONObjectContent);
			setResult(groups);
		} else {
			setError(webResult.ErrorCode);
		}
		return null;
	}
}
