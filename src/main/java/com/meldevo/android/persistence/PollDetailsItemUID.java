/*
 * Serializable set of display-ready poll details, with counts and percentages already held as
 * strings. copy assigns every field from another instance by reference, so after a call both share
 * the same String values and status.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class PollDetailsItemUID implements Serializable {

	private static final long serialVersionUID = -7994097682879414209L;
	public String NumOfOne; 
	public String NumOfZero;
	public String TotalAnswered;
	public String PrecentYes;
	public String PrecentNo;
	public String NumFavorites;
	
	public boolean IsFavorite;
	public String Question;
	public String ImageUrl;
	public int poll_id;
	public PollStatusType status;
	
	/**
	 * A null other throws NullPointerException.
	 */
	public void copy( PollDetailsItemUID other ){
		NumOfOne = other.NumOfOne;
		NumOfZero = other.NumOfZero;
		TotalAnswered = other.TotalAnswered;
		PrecentYes = other.PrecentYes;
		PrecentNo = other.PrecentNo;
		NumFavorites = other.NumFavorites;
		
		IsFavorite = other.IsFavorite;
		Question = other.Question;
		ImageUrl = other.ImageUrl;
		status = other.status;
		poll_id = other.poll_id;
		
	}
}
