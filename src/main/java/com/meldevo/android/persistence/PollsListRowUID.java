/*
 * Serializable data for one row of a poll list, with the date and answer info held as display
 * strings. copy assigns each of its fields from another row by reference, and a null row throws
 * NullPointerException.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class PollsListRowUID  implements Serializable {
	private static final long serialVersionUID = 5443873557415394004L;
	
	public String Date;
	public int FavoritesNum;
	public boolean MarkedAsFavorite;
	public String AnswerInfo;
	public String ImageUrl;
	public String Question;
	public String answer;
	public int poll_id;
	public PollStatusType status;
	public void copy( PollsListRowUID other ){
		Date= other.Date;
		FavoritesNum =  other.FavoritesNum;
		MarkedAsFavorite = other.MarkedAsFavorite;
		AnswerInfo = other.AnswerInfo;
		Question = other.Question;
		status = other.status;
		answer = other.answer;
		poll_id = other.poll_id;
		ImageUrl = other.ImageUrl;
	}
}
