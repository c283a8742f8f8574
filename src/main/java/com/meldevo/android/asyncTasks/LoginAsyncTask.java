/*
 * Signs the user in. It shows a progress dialog, then posts the entered email, password and device
 * identifier to the login URL. Afterwards it either shows the error in an alert, or stores the
 * returned user data globally and closes the login screen. The web result is kept in a field so
 * the after-step can read both its code and message.
 */
package com.meldevo.android.asyncTasks;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.UserData;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.ui.LoginActivity;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.CleanableAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginAsyncTask extends CleanableAsyncTask 
{
	private static final String TAG = "LoginActivity.ActivityAsyncTask";

	LoginActivity mActivity = null;
	private AppWebHelper.JSONObjectResult mWebResult;
	
	public LoginAsyncTask(LoginActivity activity) {
		mActivity = activity;
	}

	// don't forget to always use this method before accessing your Activity to make sure it is still alive
	public AppActivity getActivity() throws ActivityAccessException
	{
		// Throws instead of returning a missing or finishing activity, so each step that goes
		// through here stops before touching a dead screen.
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
		LoginActivity activity = (LoginActivity) getActivity();
		String url = AppWebHelper.getInstance().getServerUrl() + getActivity().getString(R.string.login_url);
		
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	    String value = activity.getEmail().trim(); 
	    if (value != null && value.length() > 0) // Don't add parameter with empty value
			nameValuePairs.add(new BasicNameValuePair("session[email]", value));
	    value = activity.getPassword(); 
	    if (value != null && value.length() > 0) // Don't add parameter with empty value
			nameValuePairs.add(new BasicNameValuePair("session[password]", value));
	    // getDeviceId can return null, so it goes through the same empty-value check as the other
	    // fields.
	    value = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	    if (value != null && value.length() > 0) // Don't add parameter with empty value
			nameValuePairs.add(new BasicNameValuePair("session[device_id]", value));

	    mWebResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(url, nameValuePairs);
		// This code becomes doAfterExecute's argument, and ErrorID.None there means the login
		// succeeded.
		return mWebResult.ErrorCode;
	}
	@Override
	protected void doAfterExecute(Integer ErrorCode) {
		try {
			getActivity().getProgressDialog().hide();
			if (ErrorCode.intValue() != ErrorID.None) {
				AlertDialog alertDialog = getActivity().getAlertDialog();
				// mWebResult stays null if doExecute did not reach the request, so a generic
				// connection message is shown instead.
				if (mWebResult == null || mWebResult.ErrorMessage == null)
					alertDialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
				else
					alertDialog.setMessage(mWebResult.ErrorMessage);
				alertDialog.show();
			} else {
				try {
					UserData userData = AppWebHelper.getInstance().getGson().fromJson(mWebResult.Content, UserData.class);
					GlobalData.getInstance().setUserData(userData);
				} catch (Exception ex) {
					Log.e(TAG, "Error parsing user data");
				}
				getActivity().finish();
			}
		} catch (Exception e) {
			// Any failure here, including ActivityAccessException when the screen is gone, is
			// printed and otherwise ignored.
			e.printStackTrace();
		}
	}

	/**
	 * Drops the activity and web result references so the task no longer holds them.
	 */
	public void cleanData() {
		mActivity = null;
		mWebResult = null;
	}

};
