/*
 * Sends a text message and reports its progress with toasts. sendSMS builds one sent and one
 * delivered broadcast PendingIntent and registers a fresh receiver for each action. It then tries
 * a reflective nine-argument sendMultipartTextMessage and falls back to the standard multipart
 * send on any exception. Each receiver shows a toast for the result code the system attaches to
 * its broadcast and then unregisters itself, so it handles one broadcast.
 */
package com.dortevex.android.utilslib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public class SmsHelper {

	public static void sendSMS(Context context, String number, String msg) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both intents use request code 0 and no flags, so the sent and delivered broadcasts are
		// told apart only by their action strings. The receivers below filter on those same
		// strings.
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		context.registerReceiver(new SmsSentListener(), new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		context.registerReceiver(new SmsDeliveredListener(), new IntentFilter(DELIVERED));

		SmsManager sms = SmsManager.getDefault();

		try
		{
			// Any exception from the reflective path, including the method not existing, falls
			// back to the standard multipart send.
			sendMessageGTI9100ICS(number, msg, sentPI, deliveredPI);
		}
		catch (Exception e)
		{
			// Each list holds a single intent, however many parts divideMessage produces.
			sms.sendMultipartTextMessage(number, null, sms.divideMessage(msg), new ArrayList<PendingIntent>(Arrays.asList(sentPI)), new ArrayList<PendingIntent>(Arrays.asList(deliveredPI)));
		}
	}

	private static void sendMessageGTI9100ICS(String toNum, String msg, PendingIntent sendPI,
			PendingIntent deliverPI) throws Exception
	{
		SmsManager sm = SmsManager.getDefault();
		Class[] types =
		{ String.class, String.class, ArrayList.class, ArrayList.class,
				ArrayList.class, boolean.class, int.class, int.class, int.class };
		// getMethod searches the public methods of the runtime SmsManager class. Where no
		// nine-parameter overload exists it throws NoSuchMethodException, which sends sendSMS into
		// its fallback.
		Method m = sm.getClass().getMethod("sendMultipartTextMessage", types);
		Object[] params =
		{ toNum, null, sm.divideMessage(msg), null, null, false, 0, 0, 0 };
		// When an intent is missing, slot 3 or 4 stays null rather than holding an empty list.
		if (sendPI != null)
		{
			ArrayList<PendingIntent> sendPIArr = new ArrayList<PendingIntent>(
					1);
			sendPIArr.add(sendPI);
			params[3] = sendPIArr;
		}
		if (deliverPI != null)
		{
			ArrayList<PendingIntent> deliverPIArr = new ArrayList<PendingIntent>(
					1);
			deliverPIArr.add(deliverPI);
			params[4] = deliverPIArr;
		}
		m.invoke(sm, params);
	}

	public static final class SmsSentListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(context, "SMS sent", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Toast.makeText(context, "Generic failure", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Toast.makeText(context, "No service", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Toast.makeText(context, "Null PDU", Toast.LENGTH_SHORT).show();
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Toast.makeText(context, "Radio off", Toast.LENGTH_SHORT).show();
				break;
			}

			// Unregistering makes each receiver one-shot. Every sendSMS call registers new
			// receivers, so skipping this would leave them piling up on the context.
			context.unregisterReceiver(this);
		}
	}

	public static final class SmsDeliveredListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Toast.makeText(context, "SMS delivered", Toast.LENGTH_SHORT).show();
				break;
			case Activity.RESULT_CANCELED:
				Toast.makeText(context, "SMS not delivered", Toast.LENGTH_SHORT).show();
				break;
			}

			context.unregisterReceiver(this);
		}
	}

}
