package com.meldevo.android;

import android.content.Context;
import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.google.android.gcm.GCMRegistrar;
import com.meldevo.android.utils.AppWebHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Tells the app server the device's push registration id (update_gcm_url), for the logged-in
 * user. The calls block, so they run on GCMIntentService's worker thread.
 */
public class GCMServerUtilities {
	private static final String TAG = "GCMServerUtilities";

	/**
	 * POSTs registration_id=regId. Only a successful reply marks the device as registered on the
	 * server.
	 */
	public static void register(Context context, String regId) {
		AppWebHelper webHelper = AppWebHelper.getInstance();
		String url = webHelper.getServerUrl() + context.getString(R.string.update_gcm_url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("registration_id", regId));
		AppWebHelper.JSONObjectResult result = webHelper.JSONObjectfromUrlPost(url, nameValuePairs);
		if (result.ErrorCode == ErrorID.None) {
			GCMRegistrar.setRegisteredOnServer(context, true);
		} else {
			Log.e(TAG, "register failed: " + result.ErrorCode + " " + result.ErrorMessage);
		}
	}

	/**
	 * DELETEs update_gcm_url?registration_id=regId. The device counts as no longer registered on
	 * the server even when the call fails.
	 */
	public static void unregister(Context context, String regId) {
		AppWebHelper webHelper = AppWebHelper.getInstance();
		try {
			String url = webHelper.getServerUrl() + context.getString(R.string.update_gcm_url)
					+ "?registration_id=" + URLEncoder.encode(regId, "UTF-8");
			AppWebHelper.JSONObjectResult result = webHelper.JSONObjectfromUrlDelete(url);
			if (result.ErrorCode != ErrorID.None) {
				Log.e(TAG, "unregister failed: " + result.ErrorCode + " " + result.ErrorMessage);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		GCMRegistrar.setRegisteredOnServer(context, false);
	}
}
