package com.meldevo.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;
import com.meldevo.android.app.GlobalData;

/**
 * Registers the device for push messages once. The registration id then comes to
 * GCMIntentService.onRegistered, which hands it to the app server.
 */
public class GCMRegister {
	private Context mContext;

	public GCMRegister(Context context) {
		mContext = context;
	}

	/**
	 * A device that already has a registration id hands it to the server again, in the
	 * background, so that the pushes follow the user now logged in on it.
	 */
	public void registerGCM() {
		final String regId = GCMRegistrar.getRegistrationId(mContext);
		if (regId.length() == 0) {
			GCMRegistrar.register(mContext, GlobalData.SENDER_ID);
		} else {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					GCMServerUtilities.register(mContext, regId);
					return null;
				}
			}.execute();
		}
	}
}
