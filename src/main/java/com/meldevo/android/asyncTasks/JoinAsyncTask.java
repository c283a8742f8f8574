/*
 * Posts a request to join one group and, if the server reports no error, re-syncs the user's
 * groups on the same background thread. The error code and server message are then handed to the
 * base class for the callback.
 */
package com.meldevo.android.asyncTasks;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class JoinAsyncTask extends MeldevoAsyncTask {
	private GlobalData mGlobalData = GlobalData.getInstance();
	private Group mGroup;
	
	public JoinAsyncTask(Group group, Callback callback) {
		super(callback);
		mGroup = group;
	}

	@Override
	public Void doInBackground(Void... params) {
		String url = String.format(AppWebHelper.getInstance().getServerUrl() + mGlobalData.getContext().getString(R.string.join_url), mGroup.id);
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(url, new ArrayList<NameValuePair>(0));
		if (webResult.ErrorCode == ErrorID.None) {
			// Sync all groups
			GetUserGroupsAsyncTask getUserGroupsAsyncTask = new GetUserGroupsAsyncTask(null);
			// Calls doInBackground directly, so the groups sync finishes on this thread before
			// this task completes; its null callback means it reports to no one.
			getUserGroupsAsyncTask.doInBackground();
		}
		setError(webResult.ErrorCode);
		setResult(webResult.ErrorMessage);
		return null;
	}
}
