/*
 * Tests for the service that watches the logged-in user's own polls, in three cases. In the first,
 * two other accounts answer the poster's newer poll; the test checks the one notification raised
 * and the screen its tap opens. In the second, an error reply to getActivePollsList must still
 * reach both callbacks. In the third, a reply is handled while the service's update run has sent
 * its request but not yet begun waiting. Sessions switch with logIn before each step, because ask
 * and answer act as the logged-in user.
 */
package com.meldevo.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldevo.android.R;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.ui.MainActivity;
import com.meldevo.android.ui.PollDetailsActivity;
import com.meldevo.android.ui.PollsTestCase;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.WebHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

/** The own-polls watcher, UserPollsUpdateService. */
public class OwnPollsWatcherTest extends PollsTestCase {

	@Test
	public void newAnswersNotifyAndTheTapOpensTheNewestOwnPoll() throws Exception {
		String yes = newEmail(), no = newEmail();
		signUp(yes, true, 20, "Haifa", "Israel");
		signUp(no, false, 30, "Haifa", "Israel");
		String poster = logInNewUser();
		// This older poll makes the tap's target checkable: it must open the newer one.
		ask(1, "Is it old?", 5, null);
		int poll = ask(1, "Is it sunny?", 5, null);
		loadPolls();
		logIn(yes);
		answer(poll, 1);
		logIn(no);
		answer(poll, 0);
		logIn(poster);
		Settings settings = Settings.getInstance();
		// Answer alerts use sound only and question alerts the opposite, so a defaults of
		// DEFAULT_SOUND alone proves the answer settings were used.
		settings.setAnswerSound(true);
		settings.setAnswerVibrate(false);
		settings.setAnswerScreenflash(false);
		settings.setQuestionSound(false);
		settings.setQuestionVibrate(true);
		settings.setQuestionScreenflash(true);

		// No screen listens: the watcher tells of the new answers with the answer alert settings.
		connectServices(UserPollsUpdateService.class);
		ShadowNotificationManager notifications = shadowOf((NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
		// The notification is raised from the service's own run, so the test waits for it.
		waitFor(() -> notifications.size() == 1);
		Notification notification = notifications.getNotification(5);
		// One answer from each of the two accounts makes the 2.
		assertEquals("Your active polls got 2 new answers", notification.tickerText.toString());
		assertEquals(Notification.DEFAULT_SOUND, notification.defaults);

		// Its tap opens the app on the newest own poll.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(PollDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(PollListDataType.POLLS_I_POSTED.ordinal(), details.getIntExtra("type", -1));
		// position indexes into the passed PollIDsList, and the id found there must be the newer
		// poll.
		assertEquals(poll, ((PollIDsList) details.getSerializableExtra("PollIDsList")).get(details.getIntExtra("position", -1)));
	}

	@Test
	public void failedReplyStillReleasesTheWatcherWithoutText() throws Exception {
		logInNewUser();
		ask(1, "Is it late?", 5, null);
		loadPolls();
		// The session ends on the server, so the next reply is an error.
		AppWebHelper web = AppWebHelper.getInstance();
		// Signing out ends the session on the server, so the next request is refused.
		web.JSONObjectfromUrlDelete(web.getServerUrl() + RuntimeEnvironment.getApplication().getString(R.string.signout_url));

		// One-element arrays let the anonymous callbacks write results the test can read.
		final boolean[] released = {false};
		final String[] text = {null};
		PollsDataManager.getInstance().getActivePollsList(new WebHelper.StringResultProcessor() {
			public void ProcessResultInBackground(WebHelper.StringResult res) {
				released[0] = true;
			}
			public void ProcessResult(WebHelper.StringResult res) {
				text[0] = res.Content;
			}
		});
		waitFor(() -> text[0] != null);
		assertTrue(released[0]);
		// An error reply reaches ProcessResult with empty Content, not null.
		assertEquals("", text[0]);
	}

	@Test
	public void aReplyBeforeTheWatcherWaitsStillEndsItsRun() throws Exception {
		logInNewUser();
		ask(1, "Is it windy?", 5, null);
		loadPolls();
		UserPollsUpdateService service = Robolectric.buildService(UserPollsUpdateService.class).create().get();
		// Reflection reaches the service's private update runnable and then the result processor
		// whose monitor that run waits on.
		Field field = UserPollsUpdateService.class.getDeclaredField("mDataUpdater");
		field.setAccessible(true);
		Runnable updater = (Runnable) field.get(service);
		field = updater.getClass().getDeclaredField("stringResultProcessor");
		field.setAccessible(true);
		Object processor = field.get(updater);

		// The run has sent its request but not reached its wait when the reply is handled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Thread run = new Thread(updater);
		run.setDaemon(true);
		// Holding the processor's monitor keeps the run out of its wait. The loop goes on until
		// the run is BLOCKED on the monitor and the main looper has the reply queued.
		synchronized (processor) {
			run.start();
			while (run.isAlive() && (run.getState() != Thread.State.BLOCKED || shadowOf(Looper.getMainLooper()).isIdle())) {
				Thread.sleep(10);
			}
			// The reply is handled while the run still cannot wait, so its notify comes first.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The run must still end although the notify came before its wait.
		waitFor(() -> !run.isAlive());
		service.onDestroy();
	}
}
