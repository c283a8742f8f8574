/*
 * Fetches the user's groups from the server and stores them in GroupsManager; other tasks call
 * doInBackground directly to refresh groups on their own thread.
 */
package com.meldevo.android.asyncTasks;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

public class GetUserGroupsAsyncTask extends MeldevoAsyncTask {
	private GlobalData mGlobalData = GlobalData.getInstance();
	private GroupsManager mGroupsManager = GroupsManager.getInstance();
	
	public GetUserGroupsAsyncTask(Callback cb) {
		super(cb);
	}
	
	@Override
	public Void doInBackground(Void... params) {
		//no progress dialog, this runs in background
		String url = AppWebHelper.getInstance().getServerUrl() + mGlobalData.getContext().getString(R.string.groups_url);
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlGet(url);

	    if (webResult.ErrorCode == ErrorID.None) {
	    	ObjectParser objectParser = ObjectParser.getInstance();
	    	Group[] userGroups = objectParser.parseUserGroups(webResult.JSONObjectContent);
	    	
	    	// A null or empty list leaves the stored groups and the active group unchanged.
	    	if (userGroups != null && userGroups.length > 0) {
	    		mGroupsManager.setGroups(userGroups);
		    	
		    	// The first group becomes active only when none is active yet, so an existing
		    	// choice survives a refresh.
		    	if (mGroupsManager.getActiveGroup() == null) {
		    		mGroupsManager.setActiveGroup(userGroups[0]);
		    	}
	    	}
	    }
	    else {
	    	// Only a failed request sets an error; a successful one records no result.
	    	setError(webResult.ErrorCode);
	    }
	    
	    return null;
	}
}
