/*
 * Posts a new poll for the active group to the server and, on success, records it locally.
 * doInBackground builds a multipart form from the Data fields, the user's email-results setting
 * and an optional photo, then parses the reply into a PollDBD. That poll is added to the polls the
 * user posted, the user's credits are updated from it, and the uploaded photo file is deleted. The
 * error code and the whole web result then go to setError and setResult.
 */
package com.meldevo.android.asyncTasks;

import android.content.res.Resources;
import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.Settings;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public class AskQuestionAsyncTask extends MeldevoAsyncTask {
	private final String TAG = this.getClass().getName();

	/**
	 * Taken from the global application context when the task is built, so building the request
	 * needs no activity.
	 */
	private Resources mResources = GlobalData.getInstance().getContext().getResources();
	private Data mData;
	private AppWebHelper.JSONObjectResult mWebResult;
	private PollDBD mPollDBD;
	
	public AskQuestionAsyncTask(Data data, Callback cb) {
		super(cb);
		mData = data;
	}

	@Override
	protected Void doInBackground(Void... params) {
	    MultipartEntity mpEntity = new MultipartEntity();
	    try {
			// The poll goes to whichever group is active when the task runs, not when it was
			// built.
			String group_id = "" + GroupsManager.getInstance().getActiveGroupId();
	    	mpEntity.addPart("poll[group_id]", new StringBody(group_id));
		    mpEntity.addPart("poll[sample_size]", new StringBody(mData.numOfPeople));
		    // Only the question is URL-encoded (UTF-8) before going into the multipart body. City
		    // and country go as UTF-8 text; the other fields are sent as given.
		    mpEntity.addPart("poll[question]", new StringBody(URLEncoder.encode(mData.question, "UTF-8")));
		    // Gender, city and country filters are left out when null or empty; sample size and
		    // the age bounds are always sent as given.
		    if(mData.gender != null && mData.gender.length() > 0)
		    	mpEntity.addPart("poll[sex_filter]", new StringBody(mData.gender));
		    mpEntity.addPart("poll[age_filter_min]", new StringBody(mData.minAge));
		    mpEntity.addPart("poll[age_filter_max]", new StringBody(mData.maxAge));
		    if(mData.city != null && mData.city.length() > 0) 
		    	mpEntity.addPart("poll[city_filter]", new StringBody(mData.city, Charset.forName("UTF-8")));
		    if(mData.country != null && mData.country.length() > 0) 
		    	mpEntity.addPart("poll[country_filter]", new StringBody(mData.country, Charset.forName("UTF-8")));
		    mpEntity.addPart("poll[mail_results]", new StringBody(Settings.getInstance().getEmailPollResults() ? "true" : "false"));
		    
		    //add image (if any)
		    if (mData.imageFile != null && mData.imageFile.exists()) {
				ContentBody cbFile = new FileBody(mData.imageFile, "image/jpeg");
				mpEntity.addPart("poll[photo]", cbFile);
		    }
		    
		    String urlStr = AppWebHelper.getInstance().getServerUrl() + mResources.getString(R.string.send_poll_url);
		    mWebResult = AppWebHelper.getInstance().JSONObjectfromUrlPost(urlStr, mpEntity);
		    
		    if (mWebResult.ErrorCode == ErrorID.None) {
		    	try {
			    	ObjectParser objParser = ObjectParser.getInstance();
			    	mPollDBD = objParser.parsePollDBD(mWebResult.Content);
	
			    	PollsDataManager pollsDataManager = PollsDataManager.getInstance();
			    	pollsDataManager.addNewPoll(mPollDBD, PollListDataType.POLLS_I_POSTED, true);
			    	
			    	GroupsManager.getInstance().setUserCredits(mPollDBD.posting_user_credits);
			    	
			    	// The photo file is removed only after a successful post and parse, so after a
			    	// failed post it stays on disk.
			    	if (mData.imageFile != null && mData.imageFile.exists()) {
			    		mData.imageFile.delete();
			    	}
		    	}
		    	catch (Exception e) {
		    		// A parse or update failure is only logged, and the steps after the failing
		    		// one are skipped; the error code below still comes from the web result, so
		    		// the caller can see success.
		    		String error = "MainActivity:AskQuestionAsyncTask:doExecute mWebResult.Content = " + mWebResult.Content;
					Log.e(TAG, error);
					e.printStackTrace();
		    	}
		    }
		    
		    setError(mWebResult.ErrorCode);
		    setResult(mWebResult);
	    }
	    catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// No request was sent in this case, so setResult is never called and mWebResult may be
			// null.
			setError(0);
		}
		return null;
	}
	
	public static class Data
	{
		/**
		 * Every filter value is a string put into the form unchanged; gender, city and country may
		 * be null or empty.
		 */
		public String numOfPeople, question, gender, minAge, maxAge, city, country;
		public File imageFile;
	}

}
