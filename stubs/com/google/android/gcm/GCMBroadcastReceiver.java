/*
 * Stand-in for GCMBroadcastReceiver of the Google Cloud Messaging client library (gcm.jar), which
 * no registry serves. The manifest declares it for the RECEIVE and REGISTRATION actions.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes every intent it receives on, unchanged apart from its target, to the app's
 * <package>.GCMIntentService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		intent.setClassName(context, getIntentServiceClassName(context));
		context.startService(intent);
	}

	static String getIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
