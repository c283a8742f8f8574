/*
 * Collects pairs of old and new poll snapshots, added in matching order, and turns them into a
 * notice about new answers.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;

import java.util.ArrayList;

public class PollsChanges {
	private ArrayList<PollDBD> originalPollsInfo = new ArrayList<PollDBD>();
	private ArrayList<PollDBD> newPollsInfo = new ArrayList<PollDBD>();

	public int size() {
		return originalPollsInfo.size();
	}

	public void add(PollDBD originalPoll, PollDBD newPoll) {
		originalPollsInfo.add(originalPoll);
		newPollsInfo.add(newPoll);
	}

	/**
	 * Sums, for each pair, new num_of_one plus num_of_zero minus the old two; for example old 3+2
	 * and new 5+4 adds 4. Only a positive total yields the formatted string, otherwise the result
	 * is empty. add grows both lists together, so index i always pairs them.
	 */
	public String getChangesText(){
		String res = "";
		int totalAnswers = 0;
		for( int i=0 ; i < originalPollsInfo.size() ; ++i ){
			PollDBD newPoll = newPollsInfo.get(i);
			PollDBD originalPoll = originalPollsInfo.get(i);
			totalAnswers += newPoll.num_of_one + newPoll.num_of_zero - originalPoll.num_of_one - originalPoll.num_of_zero;		
		}
		if( totalAnswers > 0 ){
			res = String.format(GlobalData.getInstance().getContext().getString( R.string.your_active_polls_got_x_new_answers ), totalAnswers);
		}
		return res;
	}
}
