package com.meldevo.android.app;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;
import com.meldevo.android.persistence.PollsChanges;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.WebHelper;

import org.json.JSONObject;

/**
 * Updates locally stored polls from one group's poll list and collects what changed.
 */
public class ActivePollsListResultProcessor extends WebHelper.StringResultProcessor {
	private WebHelper.StringResultProcessor mStringResultProcessor;
	private PollsChanges mPollsChangesContainer;
	private int mGroupId;
	
	public ActivePollsListResultProcessor(WebHelper.StringResultProcessor stringResultProcessor, int group_id) {
		mStringResultProcessor = stringResultProcessor;
		mPollsChangesContainer = new PollsChanges();
		mGroupId = group_id;
	}

	@Override
	public synchronized void ProcessResultInBackground(WebHelper.StringResult stringResult) {
		PollsDataManager pollsDataManager = PollsDataManager.getInstance(); 
		AppWebHelper.JSONObjectResult jsonObjectResult = new AppWebHelper.JSONObjectResult(stringResult);
		
		// A failed result, or one for a group that is no longer active, is dropped: nothing is
		// saved, and both wrapped steps get the empty changes text.
		if (jsonObjectResult.ErrorCode == ErrorID.None && mGroupId == GroupsManager.getInstance().getActiveGroupId()) {
	    	try {
		        JSONObject pollsJSONObject = jsonObjectResult.JSONObjectContent.getJSONObject("polls");
		        // Must set the data type to the type of the requested array 
		        PollDBD[] polls_DBD = ObjectParser.getInstance().parsePollDBDArry(pollsJSONObject, PollListDataType.POLLS_I_POSTED.jsonName);
		        
		        for(PollDBD newPoll : polls_DBD) {
		        	PollDBD existingPoll = pollsDataManager.getPollDBD(newPoll.poll_id);
		        	
		        	// Only polls stored locally as in progress are updated. Every other poll in
		        	// the list is ignored.
		        	if (existingPoll.status == PollStatusType.POLL_STATUS_PROGRESS.ordinal() 
		        		  &&
		        		! newPoll.sameAs(existingPoll)) {	        	

		        		// Flag polls that moved from in-progress to finished
						if (newPoll.status == PollStatusType.POLL_STATUS_FINISHED.ordinal()) {
							newPoll.status_changed_to_finished = 1;
						}

		        		mPollsChangesContainer.add(new PollDBD(existingPoll), newPoll);
		        		pollsDataManager.putInDB(newPoll);
		        	}
		        }
	    	} catch (Exception e) {
				// A failure partway through stops the loop. Polls already put in the DB are still
				// saved below.
				e.printStackTrace();
	    	}

			// If there were no real changes - avoid saving the data again
			if (mPollsChangesContainer.size() > 0) {
				pollsDataManager.saveUpdatedData();
			}
		}

		if (mStringResultProcessor != null) {
			// The wrapped processor receives the changes text instead of the raw JSON.
			stringResult.Content = mPollsChangesContainer.getChangesText();
			mStringResultProcessor.ProcessResultInBackground(stringResult);
		}
	}

	@Override
	public void ProcessResult(WebHelper.StringResult stringResult) {
		if (mStringResultProcessor != null) {
			mStringResultProcessor.ProcessResult(stringResult);
		}
	}
}
