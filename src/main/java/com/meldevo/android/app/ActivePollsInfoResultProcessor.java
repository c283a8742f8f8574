/*
 * Merges a fixed number of poll-info web results into the poll store and records each changed
 * poll. The wrapped processor is called once on each path, after the last expected result. The UI
 * call receives the accumulated changes text as its content.
 */
package com.meldevo.android.app;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollsChanges;
import com.dortevex.android.utilslib.web.WebHelper;

public class ActivePollsInfoResultProcessor extends WebHelper.StringResultProcessor {
	private WebHelper.StringResultProcessor stringResultProcessor;
	private PollsChanges mPollsChangesContainer;
	/**
	 * Both counters start at the expected result count and reach 0 only on the last call of their
	 * own path.
	 */
	private int mBackgroundCallsCounter;
	private int mUiCallsCounter;
	
	public ActivePollsInfoResultProcessor(WebHelper.StringResultProcessor stringResultProcessor, int size) {
		this.stringResultProcessor = stringResultProcessor;
		mBackgroundCallsCounter = size;
		mUiCallsCounter = size;
		mPollsChangesContainer = new PollsChanges();
	}

	@Override
	public synchronized void ProcessResultInBackground(WebHelper.StringResult stringResult) {
		PollsDataManager pollsDataManager = PollsDataManager.getInstance();
		// Both -1 and 2006 carry poll data to merge
		if (stringResult.ErrorCode == ErrorID.None || stringResult.ErrorCode == 2006) {
			PollDBD pollDBD = ObjectParser.getInstance().parsePollDBD(stringResult.Content);
			if (pollDBD != null) {
				PollDBD oldPollDBD = pollsDataManager.getPollDBD(pollDBD.poll_id); 
				// Unchanged polls are skipped, so the save below runs only if some poll really
				// changed.
				if (! pollDBD.sameAs(oldPollDBD)) {
					mPollsChangesContainer.add(new PollDBD(oldPollDBD), pollDBD);
					pollsDataManager.putInDB(pollDBD);
				}
			}
		}

		mBackgroundCallsCounter--;
		if (mBackgroundCallsCounter == 0) {
			// If there were no real changes - avoid saving the data again
			if (mPollsChangesContainer.size() > 0) {
				pollsDataManager.saveUpdatedData();
			}
			
			// Only the last result is forwarded; earlier ones, including failures, are consumed
			// here.
			stringResultProcessor.ProcessResultInBackground(stringResult);
		}
	}

	@Override
	public void ProcessResult(WebHelper.StringResult stringResult) {
		mUiCallsCounter--;
		if (mUiCallsCounter == 0) {
			stringResult.Content = mPollsChangesContainer.getChangesText();
			stringResultProcessor.ProcessResult(stringResult);
		}
	}
}
