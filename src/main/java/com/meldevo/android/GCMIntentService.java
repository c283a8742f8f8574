/*
 * Handles push messages from the GCM base service and turns each one into a stored question.
 * Registration and unregistration callbacks are passed to GCMServerUtilities. A RECEIVE message
 * carries a JSON payload whose poll_id is used to fetch the full question from the server, and the
 * result goes into the ReceivedQuestionsContainer singleton, with its image saved in the app's
 * files directory when it has one. A question with timeout 0 removes any copy stored earlier,
 * along with its image, instead of being stored again.
 */
package com.meldevo.android;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.persistence.ReceivedQuestionData;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.FileTools;

import java.io.File;
import java.net.URLDecoder;

public class GCMIntentService extends GCMBaseIntentService {

          private static final String TAG = "GCMIntentService";
          
          public GCMIntentService() {
                  // This string is the sender id the base service registers with and accepts
                  // messages from.
                  super("YOUR_GCM_SENDER_ID");
                  Log.d(TAG, "GCMIntentService service constructed");
              }

          @Override
          protected void onRegistered(Context context, String regId) {
                  Log.i(TAG, "Device registered: regId = " + regId);
                  GCMServerUtilities.register(context, regId);
          }

          @Override
          protected void onUnregistered(Context context, String regId) {
                  Log.i(TAG, "Device unregistered");
                  // The server is told to unregister only when the registrar says this device is
                  // registered there; otherwise the callback is just logged.
                  if (GCMRegistrar.isRegisteredOnServer(context)) {
                          GCMServerUtilities.unregister(context, regId);
                  } else {
                          Log.i(TAG, "Ignoring unregister callback");
                  }
          }

          @Override
          protected void onMessage(Context context, Intent intent) {
                 String action = intent.getAction();
                 Log.w(TAG, "Message Receiver called");
                 // Only the RECEIVE action is handled; any other action is logged and dropped.
                 if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
                     Log.w("TAG", "Received message");
                     // The payload is the JSON that handleReceivedData parses, and only its
                     // poll_id is used from it.
                     final String payload = intent.getStringExtra("payload");
                     Log.d("TAG", "dmControl: payload = " + payload);

                     handleReceivedData(context, payload);
                 }
              }

          @Override
          protected void onDeletedMessages(Context context, int total) {
                  Log.i(TAG, "Received deleted messages notification");
          }

          @Override
          public void onError(Context context, String errorId) {
                  Log.i(TAG, "Received error: " + errorId);
          }

          @Override
          protected boolean onRecoverableError(Context context, String errorId) {
                  // log message
                  Log.i(TAG, "Received recoverable error: " + errorId);
                  // The base class's return value decides whether the service retries.
                  return super.onRecoverableError(context, errorId);
          }
          
          private void handleReceivedData(Context context, String json)  {  
              AppWebHelper webHelper = AppWebHelper.getInstance();
      		// This first parse only supplies poll_id; every other field is taken from the server
      		// reply below.
      		ReceivedQuestionData receivedGCM = webHelper.getGson().fromJson(json, ReceivedQuestionData.class);
      		String strUrl = webHelper.getServerUrl()
      						+ String.format(context.getString(R.string.get_poll_info_url), receivedGCM.poll_id);

      		// The call blocks until the server answers; on an error the message is only logged and
      		// nothing is stored.
      		AppWebHelper.JSONObjectResult result = webHelper.JSONObjectfromUrlGet(strUrl);        		
      		if (result.ErrorCode != ErrorID.None) {
      			 String errorMsg = "error pulling question from server:\n" + 
       	    			  " strUrl= " + strUrl + "\n" +
       	    			  " result.ErrorMessage=" + result.ErrorMessage;
      			 Log.e(TAG, errorMsg);
      		} else {
      		    	ReceivedQuestionData receivedQuestionData = webHelper.getGson().fromJson(result.Content, ReceivedQuestionData.class);
      		    	// The poll id from the push payload replaces whatever the server reply held.
      		    	receivedQuestionData.poll_id = receivedGCM.poll_id;
      		    	
      		    	//Delete old images
              		FileTools.deleteFilesOlderThanNdays(1, getFilesDir().getAbsolutePath(), "image.*");
      		    	
      		    	// A closed question with a stored copy removes that copy and its image, then
      		    	// returns. With no stored copy it falls through and is stored like an open
      		    	// question.
      		    	if (receivedQuestionData.timeout == 0) { //question is closed
      		    		//Remove an already stored closed question
      		    		ReceivedQuestionData oldQuestionData = ReceivedQuestionsContainer.getInstance().remove(receivedQuestionData.asked_question_id);
      		    		if (oldQuestionData != null) {
      		    			//Delete image
      		    			if (oldQuestionData.local_photo_url != null) {
      		 	    			File imageFile = new File(oldQuestionData.local_photo_url);  
      		 	    			if (imageFile != null && imageFile.exists()) {
      		 	    				imageFile.delete();
      		 	    			}
      		 	    		}
      		    			return;
      		    		}
      		    	}
      		    	
      		    	// Null becomes "" because URLDecoder.decode would throw on null.
      		    	if (receivedQuestionData.question == null) {
      		    		receivedQuestionData.question = "";
      		    	}
      		    	// Decoding turns %xx escapes and '+' into characters, so "Hi+there%3F" becomes
      		    	// "Hi there?"; bad escapes leave the text as received.
      		    	try {
      		        	receivedQuestionData.question = URLDecoder.decode(receivedQuestionData.question, "UTF-8");
      		        } catch (Exception e) { //keep the question as received
      		        } 
      		   
      		    	boolean isOk = true;
      		    	// A photo URL counts only with 6 or more characters; shorter values are
      		    	// treated as no image.
      		    	if (receivedQuestionData.photo_url != null && receivedQuestionData.photo_url.length() > 5) {
      		    		//question with image
      		    		receivedQuestionData.local_photo_url = context.getFilesDir() + File.separator + "image" + receivedQuestionData.asked_question_id;
      		    		// The local path is the files directory plus "image" plus
      		    		// asked_question_id, so id 42 gives ".../image42", which the "image.*"
      		    		// cleanup above also matches. A failed download sets isOk false.
      		    		isOk = webHelper.saveFileLocally(receivedQuestionData.photo_url, receivedQuestionData.local_photo_url);
      		    	}
      		    	
      		    	if (isOk) {
      		    		// The question is stored only when no image was needed or its download
      		    		// succeeded.
      		    		ReceivedQuestionsContainer.getInstance().add(receivedQuestionData);
      		    	}
      		}
     }
          
          @Override
          public void onDestroy() {
                  Log.d(TAG, "GCMIntentService service destroid");
                  super.onDestroy();
              }
}
