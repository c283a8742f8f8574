/*
 * Stand-in for GCMRegistrar of the Google Cloud Messaging client library (gcm.jar), which no
 * registry serves. Only what the app calls. There is no push service behind it: register() makes
 * up a registration id on the device and hands it to the app's GCMIntentService itself.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The registration id and the "registered on the app server" flag live in the shared preferences
 * file "com.google.android.gcm", keys "regId" and "onServer".
 */
public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * Sends <package>.GCMIntentService a com.google.android.c2dm.intent.REGISTRATION intent whose
	 * "registration_id" extra is a new random id. The sender ids are not used.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_REGISTRATION);
		intent.setClassName(context, GCMBroadcastReceiver.getIntentServiceClassName(context));
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
		context.startService(intent);
	}

	/**
	 * The stored registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegisteredOnServer(Context context) {
		return getPreferences(context).getBoolean(PROPERTY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	/**
	 * Forgets the registration id and returns the one forgotten.
	 */
	static String clearRegistrationId(Context context) {
		String oldRegId = getRegistrationId(context);
		setRegistrationId(context, "");
		return oldRegId;
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
