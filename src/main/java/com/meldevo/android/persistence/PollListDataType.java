/*
 * Kinds of poll list, each owning one bit in value so that several kinds can be combined into an
 * int mask. Each constant also carries the names used for its list and its search, plus a string
 * resource for its sort label. The static helpers convert between masks and constants: getTypes
 * packs constants into a mask, getTypes(int) unpacks a mask into a list, and is tests one bit.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.R;

import java.util.ArrayList;

public enum PollListDataType {
	POLLS_I_POSTED(0x01, "posted", "posted", R.string.no_sort), 
	POLLS_I_ANSWERED(0x02, "answered", "answered", R.string.no_sort), 
	MOST_RECENT_COMMUNITY_POLLS(0x04, "community_recent", "community", R.string.most_recent), 
	MOST_ANSWERED_COMMUNITY_POLLS(0x08, "community_most_answered", "community", R.string.most_answered), 
	MOST_FAVORITE_COMMUNITY_POLLS(0x10, "community_favorite", "community", R.string.most_favorite),
	USER_ANSWER_REQUEST_IN_PROGRESS(0x20, "asked_now", "", R.string.no_sort),	
	USER_POST_IN_PROGRESS(0x40, "posted_now", "", R.string.no_sort),	
	USER_LIKES(0x80, "favorite", "", R.string.no_sort);
	
	/**
	 * A distinct power of two per constant, from 0x01 up to 0x80, so masks up to 0xFF can be built
	 * with OR.
	 */
	public int value;
	public String jsonName;
	/**
	 * Empty for the two in-progress kinds and for USER_LIKES; the three community kinds share
	 * "community".
	 */
	public String jsonSearchName;
	public int sortTypeResId;

	private PollListDataType(int val, String whichPolls, String whichSearchPolls, int sortResId) {
		value = val;
		jsonName = whichPolls;
		jsonSearchName = whichSearchPolls;
		sortTypeResId = sortResId;
	}

	/**
	 * Tests the single bit of which_polls_to_check; for example mask 0x05 gives true for
	 * POLLS_I_POSTED and MOST_RECENT_COMMUNITY_POLLS and false for POLLS_I_ANSWERED. Each case
	 * uses its own constant's value, so the result equals (which_polls &
	 * which_polls_to_check.value) > 0.
	 */
	static public boolean is(int which_polls, PollListDataType which_polls_to_check) {
		boolean res = false;
		switch (which_polls_to_check) {
		case POLLS_I_POSTED:
			res = (which_polls & POLLS_I_POSTED.value) > 0;
			break;
		case POLLS_I_ANSWERED:
			res = (which_polls & POLLS_I_ANSWERED.value) > 0;
			break;
		case MOST_RECENT_COMMUNITY_POLLS:
			res = (which_polls & MOST_RECENT_COMMUNITY_POLLS.value) > 0;
			break;
		case MOST_ANSWERED_COMMUNITY_POLLS:
			res = (which_polls & MOST_ANSWERED_COMMUNITY_POLLS.value) > 0;
			break;
		case MOST_FAVORITE_COMMUNITY_POLLS:
			res = (which_polls & MOST_FAVORITE_COMMUNITY_POLLS.value) > 0;
			break;
		case USER_ANSWER_REQUEST_IN_PROGRESS:			
			res = (which_polls & USER_ANSWER_REQUEST_IN_PROGRESS.value) > 0;
			break;
		case USER_POST_IN_PROGRESS:
			res = (which_polls & USER_POST_IN_PROGRESS.value) > 0;
			break;
		case USER_LIKES:
			res = (which_polls & USER_LIKES.value) > 0;
			break;
		}
		return res;
	}

	/**
	 * ORs the bit of each given constant; duplicates change nothing and no arguments give 0.
	 */
	static public int getTypes( PollListDataType... which_polls_to_add ){
		int res = 0;
		for( PollListDataType type : which_polls_to_add ){
			res |= type.value;
		}
		return res;
	}
	
	/**
	 * ORs every constant's bit; with the eight constants here this is 0xFF.
	 */
	static public int getAllTypes( ){
		int res = 0;
		for( PollListDataType type : values() ){
			res |= type.value;
		}
		return res;
	}
	
	/**
	 * Result order is fixed by the checks below, not by bit order: posted, most answered,
	 * favorite, recent, answered, then the rest. Example: 0x0C gives
	 * [MOST_ANSWERED_COMMUNITY_POLLS, MOST_RECENT_COMMUNITY_POLLS]. Bits above 0x80 are ignored.
	 */
	static public ArrayList<PollListDataType> getTypes(int which_polls) {
		ArrayList<PollListDataType> res = new ArrayList<PollListDataType>(5);
		if( (which_polls & POLLS_I_POSTED.value) > 0 ) {
			res.add( POLLS_I_POSTED );
		}
		if( (which_polls & MOST_ANSWERED_COMMUNITY_POLLS.value) > 0 ) {
			res.add( MOST_ANSWERED_COMMUNITY_POLLS );
		}
		if( (which_polls & MOST_FAVORITE_COMMUNITY_POLLS.value) > 0 ) {
			res.add( MOST_FAVORITE_COMMUNITY_POLLS );
		}
		if( (which_polls & MOST_RECENT_COMMUNITY_POLLS.value) > 0 ) {
			res.add( MOST_RECENT_COMMUNITY_POLLS );
		}
		if( (which_polls & POLLS_I_ANSWERED.value) > 0 ) {
			res.add( POLLS_I_ANSWERED );
		}
		if( (which_polls & USER_ANSWER_REQUEST_IN_PROGRESS.value) > 0 ) {
			res.add( USER_ANSWER_REQUEST_IN_PROGRESS );
		}
		if( (which_polls & USER_POST_IN_PROGRESS.value) > 0 ) {
			res.add( USER_POST_IN_PROGRESS );
		}
		if( (which_polls & USER_LIKES.value) > 0 ) {
			res.add( USER_LIKES );
		}
		return res;
	}
	
	/**
	 * List counterpart of the varargs getTypes, so a mask within 0xFF passed through getTypes(int)
	 * and back comes out unchanged.
	 */
	static public int getTypes( ArrayList<PollListDataType> which_polls_to_add ){
		int res = 0;
		for( PollListDataType type : which_polls_to_add ){
			res |= type.value;
		}
		return res;
	}
}
