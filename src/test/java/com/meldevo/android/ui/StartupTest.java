/*
 * Drives MainActivity through Robolectric to check where a launch leads and how the app closes.
 * Without a logged-in user the activity starts the welcome screen for a result and hides its root
 * view, and a cancelled result then finishes it. With a user logged in and services connected it
 * shows the main view, starts both poll update services, shows the same view again after being
 * re-created, and finishes from the exit menu item. The two package-visible static helpers carry
 * the service and main-view checks: startedServices empties the shadow application's queue of
 * started service intents, and assertMainView idles the main looper before it checks the views.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.UserPollsUpdateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

/** Launch and routing, exit and the re-created main screen. */
public class StartupTest extends AppTestCase {

	@Test
	public void loggedOutLaunchOpensWelcomeAndLeavingItClosesTheApp() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(14, started.requestCode);
		assertEquals(View.GONE, main.getRootView().getVisibility());

		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup().get();
		welcome.findViewById(R.id.login).performClick();
		// getNextStartedActivity removes the intent it returns from the shadow's queue, so the
		// next check sees only the intent from the signup click.
		assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		welcome.findViewById(R.id.signup).performClick();
		assertEquals(SignupActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

		// Cancelling the welcome request with no data is how leaving the welcome screen is
		// simulated here; the main activity must finish in response.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void recentResultsCodeWhileTheWelcomeScreenShowsClosesTheApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Brought back to the top with code 11, as startActivityClearTop does: the welcome screen ends.
		controller.pause().newIntent(new Intent(controller.get(), MainActivity.class).putExtra("ActivityController", 11));
		// The order is part of the case: the new intent arrives while the activity is paused, the
		// cancelled result comes after it, and finishing is checked only after resume.
		shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		controller.resume();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void loggedInLaunchShowsTheMainViewEvenWhenRecreatedAndExits() {
		// Both steps must come before the activity is built, because setup() already runs it
		// through create, start and resume.
		logInNewUser();
		connectServices();
		// as on a device, unbinding does not report a disconnect
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertMainView(controller.get());
		// containsAll lets other started services pass, and reading the list empties the shadow's
		// queue.
		assertTrue(startedServices().containsAll(Arrays.asList(AllPollsUpdateService.class.getName(), UserPollsUpdateService.class.getName())));

		// After recreate, get() returns the new instance, so the main view is checked again on the
		// rebuilt activity.
		controller.recreate();
		assertMainView(controller.get());

		shadowOf(controller.get()).clickMenuItem(R.id.exit);
		assertTrue(controller.get().isFinishing());
	}

	static List<String> startedServices() {
		List<String> res = new ArrayList<String>();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Each getNextStartedService call removes one intent, and the loop stops at the first
		// null, which means the queue is empty.
		for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
			res.add(i.getComponent().getClassName());
		}
		return res;
	}

	static void assertMainView(MainActivity main) {
		// Running the looper's pending tasks first means that any work the activity posted to the
		// main thread has finished before visibility and fragments are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, main.getRootView().getVisibility());
		TextView credits = (TextView) main.getActionBar().getCustomView().findViewById(R.id.num_of_credits);
		assertEquals("100", credits.getText().toString());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof AskFragment);
		assertTrue(main.getSupportFragmentManager().getFragments().get(1) instanceof AnswerFragment);
	}
}
