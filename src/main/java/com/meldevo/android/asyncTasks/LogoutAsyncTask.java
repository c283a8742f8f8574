/*
 * Signs the user out. It shows a progress dialog and sends a DELETE to the sign-out URL. It then
 * resets local state (user data, received questions, polls, cookies, groups) and cancels every
 * notification. Finally it hides the dialog and opens the welcome screen with the back stack
 * cleared.
 */
package com.meldevo.android.asyncTasks;

import android.app.NotificationManager;
import android.content.Context;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.persistence.UserData;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.CleanableAsyncTask;
import com.dortevex.android.utilslib.web.WebHelper;

public class LogoutAsyncTask extends CleanableAsyncTask
{
	private static final String TAG = "AppActivity.LogoutAsyncTask";
	AppActivity mActivity = null;
	
	public LogoutAsyncTask(AppActivity activity) {
		mActivity = activity;
	}

	// don't forget to always use this method before accessing your Activity to make sure it is still alive
	public AppActivity getActivity() throws ActivityAccessException
	{
		if(mActivity == null || mActivity.isFinishing() ) 
		{
			throw new ActivityAccessException() ;
		}
		return mActivity ;		
	}
	
	@Override
	protected void doBeforeExecute() throws ActivityAccessException 
	{
		getActivity().getProgressDialog().show();
	}
	@Override
	protected Integer doExecute(Object... params) throws ActivityAccessException {
		String url = AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.signout_url);
		WebHelper.StringResult res = new WebHelper.StringResult();
		try {
			AppWebHelper.getInstance().stringFromUrlDelete(res, url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		GlobalData.getInstance().setUserData(new UserData());
		ReceivedQuestionsContainer.getInstance().clear();
		PollsDataManager.getInstance().clear();
		AppWebHelper.getInstance().clearCookies();
		GroupsManager.getInstance().clear();

		// Cancel all notifications
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		return ErrorID.None;
	}
	
	@Override
	protected void doAfterExecute(Integer ErrorCode) {
		try {
			getActivity().getProgressDialog().hide();
		} catch (Exception ex) {}
		
		// Uses mActivity directly rather than getActivity, so navigation is not skipped when the
		// activity is finishing.
		mActivity.startActivityClearTop(GlobalData.WELCOME_ACTIVITY);
	}

	public void cleanData() {
		mActivity = null;
	}
};
