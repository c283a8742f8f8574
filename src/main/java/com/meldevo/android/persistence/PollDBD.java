/*
 * Serializable snapshot of one poll's counts and state, where -1 in most int fields means unknown.
 * copy merges another snapshot into this one and overwrites only fields that look valid, and the
 * copy constructor builds on that merge. equals reports each call, by toast in debug mode or as a
 * handled exception otherwise, then defers to sameAs, which compares the id, vote counts, status,
 * answer and credits.
 */
package com.meldevo.android.persistence;

import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.meldevo.android.app.GlobalData;

import java.io.Serializable;
import java.util.Date;

public class PollDBD implements Serializable {
	private static final long serialVersionUID = 6151858541752786958L;

	/**
	 * -1 marks an unset value; copy skips any incoming count below zero, so these values survive
	 * merges with partial data.
	 */
	public int poll_id = -1;
	public String question = "";
	public int num_of_zero = -1;
	public int num_of_one = -1;
	public int num_of_passed = -1;
	public int num_of_reported = -1;
	public int num_of_answers = -1;
	public int status_changed_to_finished = -1;
	public int status;
	public Date created_at;
	public String image_url = null;
	public int favorite_count;
	public int answer = -1;
	public int posting_user_credits = -1;

	public boolean is_favorite = false;

	public PollDBD(){}
	
	/**
	 * Starts from the field defaults and merges other in, so fields that other leaves unset stay
	 * at -1, empty, null or false.
	 */
	public PollDBD( PollDBD other ){
		copy( other );
	}
	
	/**
	 * Example: other has num_of_one 5 and num_of_zero -1, so num_of_one becomes 5 and num_of_zero
	 * keeps its current value. status and is_favorite are always overwritten because they have no
	 * unset marker, and image_url is taken only when it is longer than five characters.
	 */
	public void copy(PollDBD other) {
		if (other.poll_id != -1) {
			poll_id = other.poll_id;
		}
		if (other.question != null && other.question.length() > 0) {
			question = other.question;
		}
		if (other.num_of_zero >= 0) {
			num_of_zero = other.num_of_zero;
		}
		if (other.num_of_one >= 0) {
			num_of_one = other.num_of_one;
		}
		if (other.num_of_passed >= 0) {
			num_of_passed = other.num_of_passed;
		}
		if (other.num_of_reported >= 0) {
			num_of_reported = other.num_of_reported;
		}
		if (other.num_of_answers >= 0) {
			num_of_answers = other.num_of_answers;
		}

		status = other.status;
		if (other.status_changed_to_finished >= 0) {
			status_changed_to_finished = other.status_changed_to_finished;
		}
		if (other.created_at != null) {
			created_at = other.created_at;
		}
		if (other.image_url != null && other.image_url.length() > 5) {
			image_url = other.image_url;
		}
		if (other.favorite_count >= 0) {
			favorite_count = other.favorite_count;
		}
		if (other.answer >= 0) {
			answer = other.answer;
		}
		if (other.posting_user_credits >= 0) {
			posting_user_credits = other.posting_user_credits;
		}
		is_favorite = other.is_favorite;
	}

	@Override
	public boolean equals(Object o) {
		if (GlobalData.DEBUG_MODE ){
			GlobalData.getInstance().postToHandler(new Runnable() {				
				@Override
				public void run() {
					Toast.makeText(GlobalData.getInstance().getContext(), "PollDBD is called!!!!!!", Toast.LENGTH_LONG).show();					
				}
			});
		}
		else 
			Crittercism.logHandledException(new Throwable( "PollDBD is called!!!!!!"));		
		return sameAs(o);
	}

	/**
	 * Ignores question, image, dates, favorites and report counts, so two snapshots of the same
	 * poll that differ only there compare equal.
	 */
	public boolean sameAs(Object o) {
		boolean res = false;
		if (o != null && o instanceof PollDBD) {
			PollDBD other = (PollDBD) o;
			res = other.poll_id == poll_id && other.num_of_zero == num_of_zero
					&& other.num_of_one == num_of_one
					&& other.num_of_passed == num_of_passed
					&& other.status == status && other.answer == answer
					&& other.posting_user_credits == posting_user_credits;
		}
		return res;
	}
}
