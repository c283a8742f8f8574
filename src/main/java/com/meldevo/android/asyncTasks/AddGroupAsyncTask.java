/*
 * Creates a group on the server and reports the outcome on the activity. doBeforeExecute shows a
 * progress dialog. doExecute posts the group's fields and optional icon as a multipart form, then
 * on success parses the returned group and refreshes the user's groups. doAfterExecute hides the
 * dialog and either shows an alert or calls the callback. Each step reaches the activity through
 * getActivity, so after cleanData, or once the activity is finishing, that access throws instead.
 */
package com.meldevo.android.asyncTasks;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.CleanableAsyncTask;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class AddGroupAsyncTask extends CleanableAsyncTask {
	private final String TAG = this.getClass().getName();
	
	private AppActivity mActivity;
	private Group mGroup;
	/**
	 * Kept after the post so doAfterExecute can show the server's error message; it stays null if
	 * building the request failed before the post.
	 */
	private AppWebHelper.JSONObjectResult mWebResult;

	private MeldevoAsyncTask.Callback mCallback;
	
	public AddGroupAsyncTask(AppActivity activity, Group group, MeldevoAsyncTask.Callback callback) {
		mActivity = activity;
		mGroup = group;
		mCallback = callback;
	}

	/**
	 * returns the activity, or throws if it was cleaned or is finishing
	 */
	public AppActivity getActivity() throws ActivityAccessException {
		if (mActivity == null || mActivity.isFinishing())
			throw new ActivityAccessException();
		return mActivity;
	}

	@Override
	protected void doBeforeExecute() throws ActivityAccessException {
		Dialog progressDialog = getActivity().getProgressDialog();
		// Not cancelable, so the user cannot dismiss the dialog while the upload is still running.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	protected Integer doExecute(Object... params) throws ActivityAccessException {
		AppWebHelper webHelper = AppWebHelper.getInstance();
		int errorCode = ErrorID.None;
	    MultipartEntity mpEntity;
		try {
			String urlStr = webHelper.getServerUrl() + String.format(getActivity().getString(R.string.groups_url));
		    mpEntity = new MultipartEntity();
		    
		    mpEntity.addPart("group[name]",  new StringBody(mGroup.name  + "", Charset.forName("UTF-8")));
		    mpEntity.addPart("group[kind]",  new StringBody(mGroup.kind.value  + ""));
		    // Description is sent only when non-empty; name and description are encoded as UTF-8,
		    // while the other fields are given no explicit charset.
		    if (mGroup.description != null && mGroup.description.length() > 0) mpEntity.addPart("group[description]",  new StringBody(mGroup.description  + "", Charset.forName("UTF-8")));
		    mpEntity.addPart("group[visible_content]", new StringBody(mGroup.visible_content ? "true" : "false"));
		    mpEntity.addPart("group[default_role]", new StringBody(mGroup.default_role.value));

		    //add image (if any)
		    if (mGroup.icon_url != null) {
			    // icon_url is read as a local file path; the file is attached as image/jpeg only
			    // when it exists, otherwise the group is created without an icon.
			    File imageFile = new File(mGroup.icon_url);
			    if (imageFile != null && imageFile.exists()) {
					ContentBody cbFile = new FileBody(imageFile, "image/jpeg");
					mpEntity.addPart("group[icon]", cbFile);
			    }
		    }

		    mWebResult = webHelper.JSONObjectfromUrlPost(urlStr, mpEntity);
		    if (mWebResult.ErrorCode == ErrorID.None) {
		    	ObjectParser objParser = ObjectParser.getInstance();
		    	// The server's reply replaces mGroup, so the callback receives the group as the
		    	// server created it, not the object passed in.
		    	mGroup = objParser.parseGroup(mWebResult.JSONObjectContent);

		    	//refresh user groups, and wait to finish so UX is consistent
	    		GetUserGroupsAsyncTask getUserGroupsAsyncTask = new GetUserGroupsAsyncTask(null);
	    		// Calling doInBackground directly runs the refresh on this same background thread,
	    		// so the group list is updated before doAfterExecute runs; its own error code does
	    		// not change errorCode.
	    		getUserGroupsAsyncTask.doInBackground();
		    }
		    errorCode = mWebResult.ErrorCode;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			errorCode = 0;
		}
		return errorCode;
	}

	@Override
	protected void doAfterExecute(Integer errorCode) {
		try {
			getActivity().getProgressDialog().hide();
	
			if (errorCode != ErrorID.None) {
				AlertDialog alertDialog = getActivity().getAlertDialog();
				alertDialog.setCancelable(true);
				if (mWebResult == null || mWebResult.ErrorMessage == null) {
					alertDialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
				}
				else {
						alertDialog.setMessage(mWebResult.ErrorMessage);
				}
	
				alertDialog.show();
			}
			else {
				if (mCallback != null)
					mCallback.onComplete(mGroup, errorCode);
			}
		} catch (Exception e) {
			// Any exception, including ActivityAccessException when the activity is gone, is only
			// printed, so neither the alert nor the callback happens.
			e.printStackTrace();
		}
	}

	@Override
	public void cleanData() {
		mActivity = null;
		mWebResult = null;
	}
}
