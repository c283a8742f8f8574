/*
 * Callback pair for poll-list requests: processPollsInBackground receives the parsed result first,
 * and processPolls receives it afterwards.
 */
package com.meldevo.android.app;

import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.utils.AppWebHelper;

import java.util.ArrayList;

public interface PollsResultProcessor {
	void processPolls(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> pollIDsList);
	void processPollsInBackground(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> pollIDsList);
}
