/*
 * Tests for the push path. Each test logs in a new user and registers the device through
 * GCMRegister and GCMIntentService. Other accounts then post polls over the app's web helper, and
 * the payloads the server queued for the registration id come back as RECEIVE intents. Call order
 * matters: register waits until GCMIntentService has marked the device registered on the server,
 * and receivePushes waits until each payload's question is stored. ask moves the session to the
 * asker and back, so the caller is still logged in as "me" afterwards.
 */
package com.meldevo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.meldevo.android.app.GlobalData.AnswerType;
import com.meldevo.android.app.MeldevoBroadcastReceiver;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.persistence.ReceivedQuestionData;
import com.meldevo.android.ui.AnswerRequestActivity;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Pushed questions. The test does the push service's part: it hands GCMIntentService
 * the registration reply and the payloads that the stand-in server queued for this device.
 */
public class PushedQuestionsTest extends AppTestCase {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Reads back the notifications the app posts; the tests look questions up under id 6.
	 */
	private final ShadowNotificationManager mNotifications =
			shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));

	@Test
	public void registrationAndUnregistrationReachTheServer() throws Exception {
		// other only posts polls, and me stays the logged-in user across every ask.
		String me = logInNewUser(), other = newAsker();
		String regId = register();
		int poll = ask(other, me, "Coffee?", null);
		// A one-element list proves exactly one payload was queued for this device, holding only
		// the poll id.
		assertEquals(Arrays.asList("{\"poll_id\":" + poll + "}"), sServer.takePushes(regId));

		// Registered already: the id goes to the server again, for the user now logged in.
		String next = logInNewUser();
		// Runs AsyncTasks inline, so any request that registerGCM starts has finished when it
		// returns and the next poll is pushed for the user now logged in.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		new GCMRegister(mApp).registerGCM();
		// No started service means the stored id was reused, not requested from the push service
		// again.
		assertNull(shadowOf(mApp).getNextStartedService());
		poll = ask(me, next, "Milk?", null); // the poster gets no push of its own poll
		assertEquals(Arrays.asList("{\"poll_id\":" + poll + "}"), sServer.takePushes(regId));

		// The unregistration is handled on GCMIntentService's worker thread, hence the wait for
		// isRegisteredOnServer to turn false.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", mApp.getPackageName()));
		waitFor(() -> !GCMRegistrar.isRegisteredOnServer(mApp));
		ask(other, next, "Tea?", null);
		assertTrue(sServer.takePushes(regId).isEmpty());
	}

	@Test
	public void pushedQuestionIsStoredNotifiedAndExpires() throws Exception {
		String me = logInNewUser();
		String regId = register();
		byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
		ask(newAsker(), me, "Is it raining?", photo);
		receivePushes(regId);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// The alarm's saved intent carries the asked question id that keys
		// ReceivedQuestionsContainer.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent wakeUp = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MeldevoBroadcastReceiver.MELDEVO_WAKEUP_CALL, wakeUp.getAction());
		ReceivedQuestionData question = ReceivedQuestionsContainer.getInstance().get(wakeUp.getIntExtra("asked_question_id", -1));
		// The expiry alarm is set for exactly the question's expirationTime.
		assertEquals(question.expirationTime, alarm.triggerAtTime);
		assertEquals("Is it raining?", question.question);
		File image = new File(question.local_photo_url);
		assertArrayEquals(photo, Files.readAllBytes(image.toPath()));
		assertEquals("Is it raining?", mNotifications.getNotification(6).tickerText.toString());

		// Firing only sends the broadcast; idling the main looper lets the receiver drop the
		// question, delete its photo file and clear notification 6.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ReceivedQuestionsContainer.getInstance().size());
		assertFalse(image.exists());
		assertNull(mNotifications.getNotification(6));
	}

	/** The notification opens the newest question; an answered one stops pending. */
	@Test
	public void notificationOpensThePendingQuestionsToAnswer() throws Exception {
		String me = logInNewUser(), other = newAsker();
		newAsker(); // one more member asked, so that asked question ids run apart from poll ids
		String regId = register();
		// second is the newer poll, so the notification's tap shows "Snow?" first.
		int first = ask(other, me, "Rain?", null), second = ask(other, me, "Snow?", null);
		receivePushes(regId);

		Intent tap = shadowOf(mNotifications.getNotification(6).contentIntent).getSavedIntent();
		ActivityController<AnswerRequestActivity> controller = Robolectric.buildActivity(AnswerRequestActivity.class, tap).setup();
		controller.recreate(); // a turned screen shows the same question
		AnswerRequestActivity activity = controller.get();
		TextView question = (TextView) activity.findViewById(R.id.questionTextView);
		assertEquals("Snow?", question.getText().toString());
		activity.findViewById(R.id.yes_btn).performClick();
		// The answer is sent in the background; the container shrinking to one marks it done, and
		// the screen has moved on to "Rain?".
		waitFor(() -> ReceivedQuestionsContainer.getInstance().size() == 1);
		assertEquals("Rain?", question.getText().toString());
		activity.findViewById(R.id.no_btn).performClick();
		// Answering the last pending question finishes the activity.
		waitFor(activity::isFinishing);
		assertEquals(0, ReceivedQuestionsContainer.getInstance().size());
		assertEquals(AnswerType.YES.ordinal(), PollsDataManager.getInstance().getPollDBD(second).answer);
		assertEquals(AnswerType.NO.ordinal(), PollsDataManager.getInstance().getPollDBD(first).answer);
	}

	/** Registers as MainActivity does, handing GCMIntentService the registration it asked for. */
	private String register() throws Exception {
		new GCMRegister(mApp).registerGCM();
		// Delivers the registration intent that registerGCM started, as the reply to it.
		deliver(shadowOf(mApp).getNextStartedService());
		// The server registration runs on GCMIntentService's worker thread, so the id is read only
		// after it is done.
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(mApp));
		return GCMRegistrar.getRegistrationId(mApp);
	}

	/** GCMIntentService handles the intent on its worker thread. */
	private static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Delivers each payload the server queued for this device as a RECEIVE intent. */
	private static void receivePushes(String regId) throws Exception {
		for (String payload : sServer.takePushes(regId)) {
			int before = ReceivedQuestionsContainer.getInstance().size();
			deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("payload", payload));
			// before is captured per payload, so each wait needs this payload's own question to be
			// stored before the next one is delivered.
			waitFor(() -> ReceivedQuestionsContainer.getInstance().size() > before);
		}
	}

	private static String newAsker() {
		String email = newEmail();
		signUp(email, false, 40, "Paris", "France");
		return email;
	}

	/** The asker sends a poll to group 1 as AskQuestionAsyncTask does; then "me" is logged in again. */
	private int ask(String asker, String me, String question, byte[] photo) throws Exception {
		// The poll is posted under the session's user, so the asker must be logged in first.
		logIn(asker);
		MultipartEntity entity = new MultipartEntity();
		entity.addPart("poll[group_id]", new StringBody("1"));
		entity.addPart("poll[sample_size]", new StringBody("1"));
		// The question is URL-encoded before it goes into the part: "Is it raining?" becomes
		// "Is+it+raining%3F".
		entity.addPart("poll[question]", new StringBody(URLEncoder.encode(question, "UTF-8")));
		if (photo != null) {
			entity.addPart("poll[photo]", new ByteArrayBody(photo, "image/jpeg", "meldevo_temp"));
		}
		AppWebHelper web = AppWebHelper.getInstance();
		// Content is the reply body; it is parsed as ReceivedQuestionData only to take poll_id.
		String reply = web.JSONObjectfromUrlPost(web.getServerUrl() + mApp.getString(R.string.send_poll_url), entity).Content;
		// Logging back in as me keeps the caller's session, so pushes and answers belong to me.
		logIn(me);
		return web.getGson().fromJson(reply, ReceivedQuestionData.class).poll_id;
	}
}
