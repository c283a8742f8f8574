/*
 * Fetches one poll's statistics on a background thread and reports them through the callback given
 * to MeldevoAsyncTask. On success the parsed statistics get the poll id set and go to setResult. A
 * failed request passes its error code to setError, and content that fails to parse is reported as
 * a JSON error.
 */
package com.meldevo.android.asyncTasks;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.persistence.Statistics;
import com.meldevo.android.utils.AppWebHelper;

public class StatsAsyncTask extends MeldevoAsyncTask {
	private int mPollId;

	public StatsAsyncTask(int poll_id, Callback callback) {
		super(callback);
		mPollId = poll_id;
	}

	@Override
	protected Void doInBackground(Void... params) {
		String url = String.format(AppWebHelper.getInstance().getServerUrl() +
					  GlobalData.getInstance().getContext().getString(R.string.get_poll_statistics_url), mPollId);
		AppWebHelper.JSONObjectResult webResult = AppWebHelper.getInstance().JSONObjectfromUrlGet(url);
		if(webResult.ErrorCode == ErrorID.None) {
			try {
				Statistics stats = ObjectParser.getInstance().parsePollsStatistics(webResult.Content);
				// The poll id is set here from the task, so the result carries the poll it was
				// requested for.
				stats.poll_id = mPollId;
				setResult(stats);
			} catch (RuntimeException e) {
				// Content that is not statistics is reported as a parse failure (34).
				setError(ErrorID.JSONException);
			}
		} else {
			setError(webResult.ErrorCode);
		}
		return null;
	}
}
