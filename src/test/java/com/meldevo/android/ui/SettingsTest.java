/*
 * Checks settings from several sides. The settings screen writes each change to the
 * "SettingsPrefs" preferences at once and shows them again, even after a recreate with a time
 * picker open. Values set on the Settings singleton appear in the request bodies of an ask and an
 * answer, recorded by an interceptor on the web client's inner HTTP client. The sleep range
 * decides whether a received question's notification makes a sound. The credits screen and the
 * settings and contact menus of the main and details screens are checked for what they open.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ReceivedQuestionsContainer;
import com.meldevo.android.app.Settings;
import com.meldevo.android.asyncTasks.AskQuestionAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.asyncTasks.SendAnswerAsyncTask;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.ReceivedQuestionData;
import com.meldevo.android.persistence.TimeRange;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.AndroidHttpClient;
import com.dortevex.android.utilslib.web.WebHelper;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Calendar;

/** Settings, credits and contact us, as the main and poll details screens open them. */
public class SettingsTest extends AppTestCase {

	/**
	 * BOXES and KEYS are parallel: the box at index i is stored under the key at the same index,
	 * so both arrays must keep the same order and length.
	 */
	private static final int[] BOXES = {R.id.questionScreenflash, R.id.questionVibrate, R.id.questionSound,
			R.id.answerScreenflash, R.id.answerVibrate, R.id.answerSound, R.id.emailPollResults,
			R.id.emailParticipationPollResults, R.id.sleepEnabled};
	private static final String[] KEYS = {"questionScreenflash", "questionVibrate", "questionSound",
			"answerScreenflash", "answerVibrate", "answerSound", "emailPollResults",
			"emailParticipationPollResults", "sleepEnabled"};

	/**
	 * Each call logs in a fresh user and connects services before opening the main screen.
	 */
	private static MainActivity openMain() {
		logInNewUser();
		connectServices();
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void settingsAreStoredAtOnceAndShownAgain() throws Exception {
		MainActivity main = openMain();
		shadowOf(main).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
		SettingsActivity settings = controller.get();
		// The starting states are kept because each click flips a box, so the expected stored
		// value is their negation whatever the defaults are.
		boolean[] before = new boolean[BOXES.length];
		for (int i = 0; i < BOXES.length; i++) {
			CompoundButton box = (CompoundButton) settings.findViewById(BOXES[i]);
			before[i] = box.isChecked();
			box.performClick();
		}
		// Opens the start time picker; pickTime finds it by the "timePicker" fragment tag.
		settings.findViewById(R.id.silent_start).performClick();
		pickTime(settings, 7, 5);
		((Spinner) settings.findViewById(R.id.questions_rate)).setSelection(7);
		// The end picker is open when the screen turns: the restored picker sets the new screen.
		settings.findViewById(R.id.silent_end).performClick();
		// Idling lets the picker's dialog fragment be added before the recreate, so it is saved
		// and restored with the activity.
		shadowOf(Looper.getMainLooper()).idle();
		// recreate makes a new activity, so the old settings reference has to be replaced.
		settings = controller.recreate().get();
		// The picker found here is the restored one, and its time must reach the new screen's end
		// time.
		pickTime(settings, 22, 30);

		// Read straight from the preferences file, which shows the values were written before the
		// screen was left.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SettingsPrefs", Context.MODE_PRIVATE);
		for (int i = 0; i < BOXES.length; i++) {
			// before[i] is also the fallback for a missing key, so a key that was never written
			// fails this check.
			assertEquals(KEYS[i], !before[i], prefs.getBoolean(KEYS[i], before[i]));
		}
		// Start hour 7 comes from the first pick and end minute 30 from the second: 7:05 to 22:30.
		assertEquals(7, prefs.getInt("sleepHoursStartHour", 0));
		assertEquals(30, prefs.getInt("sleepHoursEndMinute", 0));
		assertEquals(7, prefs.getInt("QuestionsRate", 0));
		// The left title button closes the screen.
		settings.findViewById(R.id.title_left_buttons).performClick();
		assertTrue(settings.isFinishing());

		// A fresh screen from the same intent must load the stored values.
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		for (int i = 0; i < BOXES.length; i++) {
			assertEquals(KEYS[i], !before[i], ((CompoundButton) again.findViewById(BOXES[i])).isChecked());
		}
		// The hour is shown unpadded and the minutes with two digits, so 7 and 5 show as 7:05.
		assertEquals("7:05", ((TextView) again.findViewById(R.id.silent_start)).getText().toString());
		assertEquals("22:30", ((TextView) again.findViewById(R.id.silent_end)).getText().toString());
		assertEquals(7, ((Spinner) again.findViewById(R.id.questions_rate)).getSelectedItemPosition());
	}

	private static void pickTime(SettingsActivity settings, int hour, int minute) {
		// Idling first lets the picker fragment be added before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog dialog = (TimePickerDialog) ((DialogFragment) settings.getSupportFragmentManager()
				.findFragmentByTag("timePicker")).getDialog();
		// updateTime sets the dialog's values, and the positive button delivers them as if the
		// user had chosen them.
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingsGoOutWithAsksAndAnswersAndSilenceQuestions() throws Exception {
		logInNewUser();
		// The singleton is set before the ask, so the requests carry these values.
		Settings settings = Settings.getInstance();
		settings.setEmailPollResults(true);
		settings.setEmailParticipationPollResults(true);
		settings.setQuestionsRate(7);
		// Recording begins here; every later body, including the second log in, is appended.
		StringBuffer sent = recordRequests();
		int pollId = ask();
		logInNewUser();
		final boolean[] answered = new boolean[1];
		// The answer task needs an AppActivity as its screen, and a credits screen is used here.
		AppActivity screen = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		new SendAnswerAsyncTask(screen, new ViewUpdater() {
			@Override
			public void updateView(Object data) {
				answered[0] = true;
			}
		}, pollId).execute(GlobalData.AnswerType.YES);
		waitFor(() -> answered[0]);
		// Bodies are URL-decoded so that fields such as poll[mail_results] compare as plain text.
		String requests = URLDecoder.decode(sent.toString(), "UTF-8");
		// One body is multipart: the field's name header, a blank line, then true. (?s) lets the
		// dots span line breaks.
		assertTrue(requests, requests.matches("(?s).*name=\"poll\\[mail_results\\]\".*?\r\n\r\ntrue\r\n.*"));
		// A form-encoded body must hold both fields next to each other in this order, with the
		// rate 7.
		assertTrue(requests, requests.contains("asked_question[mail_results]=true&user[asking_rate]=7"));

		// A question that arrives in the sleep hours makes no sound; with sleep off it does.
		settings.setQuestionSound(true);
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The range runs from the hour before now to the end of the next hour and wraps at
		// midnight. At hour 0 it is 23:00 to 1:59, and at hour 23 it is 22:00 to 0:59.
		settings.setSleepTimeRange(new TimeRange((hour + 23) % 24, 0, (hour + 1) % 24, 59));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (boolean sleep : new boolean[] {true, false}) {
			settings.setSleepEnabled(sleep);
			ReceivedQuestionData question = new ReceivedQuestionData();
			// Distinct ids keep the two questions apart in the container.
			question.asked_question_id = sleep ? 1 : 2;
			question.question = "Coffee?";
			question.timeout = 60;
			ReceivedQuestionsContainer.getInstance().add(question);
			// Both adds are read back from notification id 6. The sound default must be present
			// only while sleep is off.
			assertEquals(!sleep, (shadowOf(notifications).getNotification(6).defaults & Notification.DEFAULT_SOUND) != 0);
		}
	}

	/** Asks a poll of one member through the app's task; returns its id. */
	private static int ask() throws Exception {
		// The fields are strings, as the form sends them: one person, ages 0 to 120.
		AskQuestionAsyncTask.Data data = new AskQuestionAsyncTask.Data();
		data.numOfPeople = "1";
		data.question = "Tea?";
		data.minAge = "0";
		data.maxAge = "120";
		// Filled by the callback; waitFor polls it until it is set.
		final AppWebHelper.JSONObjectResult[] asked = new AppWebHelper.JSONObjectResult[1];
		new AskQuestionAsyncTask(data, new MeldevoAsyncTask.Callback() {
			@Override
			public void onComplete(Object result, int error) {
				asked[0] = (AppWebHelper.JSONObjectResult) result;
			}
		}).execute();
		waitFor(() -> asked[0] != null);
		// The new poll's id is read from the poll_id field of the response.
		return asked[0].JSONObjectContent.getInt("poll_id");
	}

	/** Keeps the body of every request that the app's web client sends from now on. */
	private static StringBuffer recordRequests() throws Exception {
		final StringBuffer sent = new StringBuffer();
		// Reflection reaches WebHelper's private getHttpClient and AndroidHttpClient's mClient
		// field, so the interceptor sits on the DefaultHttpClient the app's web helper sends
		// through.
		Method client = WebHelper.class.getDeclaredMethod("getHttpClient");
		client.setAccessible(true);
		Field inner = AndroidHttpClient.class.getDeclaredField("mClient");
		inner.setAccessible(true);
		((DefaultHttpClient) inner.get(client.invoke(AppWebHelper.getInstance()))).addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(HttpRequest request, HttpContext context) throws java.io.IOException {
				// Only requests with a body are kept, each followed by a newline; requests without
				// one add nothing.
				if (request instanceof HttpEntityEnclosingRequest) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					((HttpEntityEnclosingRequest) request).getEntity().writeTo(body);
					sent.append(body.toString("UTF-8")).append('\n');
				}
			}
		});
		return sent;
	}

	@Test
	public void creditsScreenShowsTheUsersCredits() throws Exception {
		MainActivity main = openMain();
		main.getActionBar().getCustomView().findViewById(R.id.credits_wrapper).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(CreditsActivity.class.getName(), intent.getComponent().getClassName());
		CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, intent).setup().get();
		// A new user holds 100 credits here.
		assertEquals("100", ((TextView) credits.findViewById(R.id.num_of_credits)).getText().toString());
		// Both texts are formatted with 1 and 1, which the screen is expected to pass as well.
		assertEquals(credits.getString(R.string.credits_worth, 1, 1), ((TextView) credits.findViewById(R.id.credits_worth)).getText().toString());
		assertEquals(credits.getString(R.string.credits_explenation, 1, 1), ((TextView) credits.findViewById(R.id.credits_explenation)).getText().toString());
		credits.findViewById(R.id.title_left_buttons).performClick();
		assertTrue(credits.isFinishing());
	}

	@Test
	public void menusOpenSettingsAndContactUs() throws Exception {
		MainActivity main = openMain();
		ask();
		// The details screen is opened with only a list type, without a position or id list.
		Intent details = new Intent(main, PollDetailsActivity.class).putExtra("type", PollListDataType.POLLS_I_POSTED.ordinal());
		Activity[] screens = {main, Robolectric.buildActivity(PollDetailsActivity.class, details).setup().get()};
		// Index i pairs with screens[i]: the main screen mails the first address and the details
		// screen the second.
		String[] addresses = {"contact@polls.example", "contact@company.example"}; // they differ
		for (int i = 0; i < screens.length; i++) {
			shadowOf(screens[i]).clickMenuItem(R.id.settings);
			assertEquals(SettingsActivity.class.getName(), shadowOf(screens[i]).getNextStartedActivity().getComponent().getClassName());
			shadowOf(screens[i]).clickMenuItem(R.id.contact_us);
			Intent chooser = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, mail.getAction());
			// Only the first recipient is checked.
			assertEquals(addresses[i], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
			assertEquals(main.getString(R.string.contact_us_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		}
	}
}
