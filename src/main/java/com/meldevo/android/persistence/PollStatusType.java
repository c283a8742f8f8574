/*
 * Poll states in ordinal order; getPollStatus maps an int code to its constant by ordinal.
 */
package com.meldevo.android.persistence;

public enum PollStatusType {
	POLL_STATUS_INIT,
	POLL_STATUS_PROGRESS,
	POLL_STATUS_FINISHED,
	POLL_STATUS_CANCELED,
	POLL_STATUS_DRIED_OUT,
	POLL_STATUS_ABUSED,
	POLL_STATUS_HIDDEN;
	
	/**
	 * Codes that are negative or 7 and above fall back to POLL_STATUS_FINISHED; for example 2 also
	 * gives FINISHED and 5 gives ABUSED.
	 */
	static public PollStatusType getPollStatus( int status ){
		return ( status < 0 || status >= values().length ) ? POLL_STATUS_FINISHED : values()[status];
	}
}
