/*
 * Handles a broadcast that carries an asked_question_id extra: it removes that question from the
 * shared ReceivedQuestionsContainer and deletes the question's locally stored photo file if there
 * is one. Intents without the extra, or with a negative id, only produce the debug log.
 */
package com.meldevo.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldevo.android.persistence.ReceivedQuestionData;

import java.io.File;

public class MeldevoBroadcastReceiver  extends BroadcastReceiver {
	private static final String TAG = "MeldevoBroadcastReceiver";
	
	public final static String MELDEVO_WAKEUP_CALL = "com.meldevo.android.MELDEVO_WAKEUP_CALL";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "MeldevoBroadcastReceiver.onReceive is triggered ");
		
		// Look for asked_question_id in order to remove a question from ReceivedQuestionsContainer
		int asked_question_id = intent.getIntExtra("asked_question_id", -1);
		// The default of -1 marks a missing extra, so only ids of zero or above remove anything.
		if (asked_question_id >= 0) {
			ReceivedQuestionData rqd = ReceivedQuestionsContainer.getInstance().remove(asked_question_id);
			
			// Remove the photo as well (if exists in local path)
			if (rqd != null && rqd.local_photo_url != null) {
				File imageFile = new File(rqd.local_photo_url);
				if (imageFile != null && imageFile.exists()){
					imageFile.delete();
				}
			}
			
			Log.d(TAG, "asked_question_id " + asked_question_id + " was removed");
		}
	}

}
