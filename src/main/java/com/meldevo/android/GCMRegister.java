package com.meldevo.android;

import android.content.Context;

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
	 * Does nothing when the device already has a registration id.
	 */
	public void registerGCM() {
		if (GCMRegistrar.getRegistrationId(mContext).length() == 0) {
			GCMRegistrar.register(mContext, GlobalData.SENDER_ID);
		}
	}
}
