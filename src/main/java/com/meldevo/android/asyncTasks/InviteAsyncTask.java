/*
 * Invites the chosen contacts to a group by posting their email addresses to the group's invite
 * URL, then on success refreshes the user's groups and returns the server's error message as the
 * result.
 */
package com.meldevo.android.asyncTasks;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.ContactInfo;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.utils.AppWebHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class InviteAsyncTask extends MeldevoAsyncTask {
	private GlobalData mGlobalData = GlobalData.getInstance();
	private ArrayList<ContactInfo> mContactInfoArr;
	private Group mGroup;
	
	public InviteAsyncTask(Group group, ArrayList<ContactInfo> contactInfoArr,Callback cb) {
		super(cb);
		mContactInfoArr = contactInfoArr;
		mGroup = group;
	}

	@Override
	public Void doInBackground(Void... params) {
		String url = AppWebHelper.getInstance().getServerUrl() + String.format(mGlobalData.getContext().getString(R.string.invite_url), mGroup.id);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		StringBuilder sb = new StringBuilder(512);
		for (ContactInfo contact : mContactInfoArr) {
			sb.append(contact.address + ",");
		}
		//drop the trailing comma
		if (sb.length() > 0)
			sb.replace(sb.length()-1, sb.length(), "");
		// All addresses travel in one "emails" parameter.
		nameValuePairs.add(new BasicNameValuePair("emails", sb.toString()));
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(url, nameValuePairs);

	    if (webResult.ErrorCode == ErrorID.None) {
	    	//refresh user groups, and wait to finish so UX is consistent
    		GetUserGroupsAsyncTask getUserGroupsAsyncTask = new GetUserGroupsAsyncTask(null);
    		// Runs on this same thread, so the groups are refreshed before the task finishes.
    		getUserGroupsAsyncTask.doInBackground();
	    }
		setError(webResult.ErrorCode);
	    setResult(webResult.ErrorMessage);
	    
	    return null;
	}
}
