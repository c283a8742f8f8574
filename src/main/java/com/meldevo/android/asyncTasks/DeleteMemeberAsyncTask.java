/*
 * Removes the current user from a group on the server and, on success, refreshes the user's group
 * list before the task finishes.
 */
package com.meldevo.android.asyncTasks;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

public class DeleteMemeberAsyncTask extends MeldevoAsyncTask {
	private Group mGroup;
	private GlobalData mGlobalData = GlobalData.getInstance();
	
	public DeleteMemeberAsyncTask(Group group, Callback cb) {
		super(cb);
		mGroup = group;
	}

	@Override
	public Void doInBackground(Void... params) {
		// The URL pattern is filled with the group id first and the user's online id second.
		String url = String.format(AppWebHelper.getInstance().getServerUrl() + mGlobalData.getContext().getString(R.string.delete_member_url), mGroup.id,  mGlobalData.getUserData().on_line_id);
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlDelete(url);

	    if (webResult.ErrorCode == ErrorID.None) {
	    	//refresh user groups, and wait to finish so UX is consistent
    		GetUserGroupsAsyncTask getUserGroupsAsyncTask = new GetUserGroupsAsyncTask(null);
    		getUserGroupsAsyncTask.doInBackground();
	    }
		setError(webResult.ErrorCode);
	    // The server's error message becomes the result whatever the error code, and the group
	    // refresh above has already finished on this thread.
	    setResult(webResult.ErrorMessage);

	    return null;
	}
}
