/*
 * Wraps another result processor. On a background result with error code None or 2006, it parses
 * the content as a PollDBD and stores it as a POLLS_I_POSTED poll before passing the result on.
 * Foreground results go straight through.
 */
package com.meldevo.android.app;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollListDataType;
import com.dortevex.android.utilslib.web.WebHelper;

public class PollInfoResultProcessor extends WebHelper.StringResultProcessor {
	private WebHelper.StringResultProcessor stringResultProcessor;
	
	public PollInfoResultProcessor(WebHelper.StringResultProcessor stringResultProcessor){
		this.stringResultProcessor = stringResultProcessor;
	}
	
	
	@Override
	public void ProcessResultInBackground(WebHelper.StringResult result) {
		if (result.ErrorCode == ErrorID.None || result.ErrorCode == 2006){
			/*
			 * Parse PollDBD from the result string.
			 */
			PollDBD pollDBD = ObjectParser.getInstance().parsePollDBD(result.Content);
			
			if (pollDBD != null){
				/*
				 * Updates this poll in DB
				 */
				PollsDataManager.getInstance().addNewPoll(pollDBD, PollListDataType.POLLS_I_POSTED, true);
			}
		}
		
		// Runs whatever the error code or parse outcome, so the wrapped processor always receives
		// the result.
		stringResultProcessor.ProcessResultInBackground(result);
	}

	
	@Override
	public void ProcessResult(WebHelper.StringResult result) {
		stringResultProcessor.ProcessResult(result);
	}
}
