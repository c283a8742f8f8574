/*
 * Submits the user's answer to one poll, with the answer passed as the first execute parameter.
 * The background step posts it with the email-results and question-rate settings, then stores the
 * returned poll in the local database with that answer. Afterwards it either shows the error in a
 * cancelable alert, or removes the poll from the received questions and refreshes the view.
 */
package com.meldevo.android.asyncTasks;

import android.app.AlertDialog;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.app.Settings;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.ui.AppActivity;
import com.meldevo.android.ui.ViewUpdater;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.CleanableAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendAnswerAsyncTask extends CleanableAsyncTask
{
	private final String TAG = getClass().getName();
	private AppActivity mActivity = null;
	ViewUpdater mViewUpdater;
	private int mPollId;
	private AppWebHelper.JSONObjectResult mWebResult;
	
	public SendAnswerAsyncTask(AppActivity activity, ViewUpdater viewUpdater, int poll_id) 
	{
		mActivity = activity ;
		mViewUpdater = viewUpdater;
		mPollId = poll_id;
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
	protected void doBeforeExecute() throws ActivityAccessException {
		getActivity().getProgressDialog().show();
	}
	@Override
	protected Integer doExecute(Object... params) throws ActivityAccessException {
		AppWebHelper web = AppWebHelper.getInstance();
		// params[0] must be a GlobalData.AnswerType; its ordinal is both sent and stored, so
		// reordering that enum changes the answer numbers.
		int answer = ((GlobalData.AnswerType)params[0]).ordinal();
	    String strUrl = web.getServerUrl() + String.format(
	    		getActivity().getString(R.string.send_answer_comunity_poll_url), mPollId);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
        nameValuePairs.add(new BasicNameValuePair("poll[answer]", "" + answer));
        nameValuePairs.add(new BasicNameValuePair("asked_question[mail_results]", Settings.getInstance().getEmailParticipationPollResults() ? "true" : "false"));
        nameValuePairs.add(new BasicNameValuePair("user[asking_rate]", "" + Settings.getInstance().getQuestionsRate()));
	    mWebResult = web.JSONObjectfromUrlPost(strUrl, nameValuePairs);
	    if (mWebResult.ErrorCode == ErrorID.None) {
	    	// store the returned poll together with the given answer
	    	PollDBD newQuestion = ObjectParser.getInstance().parsePollDBD(mWebResult.Content);
	    	// If parsing yields null nothing is stored, yet the call still counts as success.
	    	if (newQuestion != null) {
	    		newQuestion.answer = answer;
	        	PollsDataManager.getInstance().putInDB(newQuestion);
	    	}
	    }
		return mWebResult.ErrorCode;
	}

	@Override
	protected void doAfterExecute(Integer ErrorCode) {
		try {
			getActivity().getProgressDialog().hide();
			if (ErrorCode.intValue() != ErrorID.None) {
				AlertDialog alertDialog = getActivity().getAlertDialog();
				alertDialog.setCancelable(true);
				// mWebResult stays null if doExecute did not reach the request, so a generic
				// connection message is used.
				if (mWebResult == null || mWebResult.ErrorMessage == null)
					alertDialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
				else
					alertDialog.setMessage(mWebResult.ErrorMessage);
				alertDialog.show();
			} else {
				// The poll is dropped from the received questions only on success, so a failed
				// send leaves it in place.
				ReceivedQuestionsContainer.getInstance().removeByPollId(mPollId);
				mViewUpdater.updateView(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cleanData() {
		mActivity = null;
		mWebResult = null;
	}
};
