/*
 * Serializable record of one received question: poll id defaulting to -1, question text, remote
 * and local photo locations, timeout and expiration values.
 */
package com.meldevo.android.persistence;

import java.io.Serializable;

public class ReceivedQuestionData implements Serializable {
	private static final long serialVersionUID = -1647675744846474626L;
	public int poll_id = -1;
	public String question;
	public String photo_url;
	public String local_photo_url;
	public int timeout;
	public int asked_question_id;
	public long expirationTime;
}
