/*
 * Tests for the account screens against the test server. Each test builds activities with
 * Robolectric and follows their intents by hand: a started intent is read back and passed to the
 * next buildActivity, and results come back through receiveResult. Form helpers fill fields by id
 * and click the page's done button. assertSession checks that the session is kept in the cookie
 * store, in the saved UserData and in GlobalData. Requests run in background tasks, so results are
 * awaited with waitFor.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.UserPollsUpdateService;
import com.meldevo.android.persistence.UserData;
import com.meldevo.android.utils.AppWebHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log in, forgot password, sign up, log out and the input checks. */
public class AccountTest extends AppTestCase {

	@Test
	public void logInFromWelcomeKeepsTheSessionAndOpensTheMainView() throws Exception {
		String email = newEmail();
		signUp(email, false, 25, "Haifa", "Israel");
		connectServices();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// With nobody logged in, MainActivity first starts WelcomeActivity.
		Intent toWelcome = shadowOf(main).getNextStartedActivity();
		// Main is paused and stopped as it would be while Welcome covers it.
		controller.pause().stop();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, toWelcome).setup().get();
		welcome.findViewById(R.id.login).performClick();
		Intent toLogin = shadowOf(welcome).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		// The leading space must be trimmed, or the login would fail.
		submit(login, " " + email, PASSWORD);
		waitFor(login::isFinishing);
		assertSession(email);

		// The cancelled results unwind the stack: Welcome finishes once Login returns, then Main
		// gets control again.
		shadowOf(welcome).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertTrue(welcome.isFinishing());
		shadowOf(main).receiveResult(toWelcome, Activity.RESULT_CANCELED, null);
		// Restart and resume bring Main back with the user now logged in.
		controller.restart().resume();
		StartupTest.assertMainView(main);
		assertTrue(StartupTest.startedServices().containsAll(Arrays.asList(AllPollsUpdateService.class.getName(), UserPollsUpdateService.class.getName())));
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
		String email = newEmail();
		signUp(email, true, 40, "Haifa", "Israel");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, email, "wrong1");
		// The dialog shows the app's text for the server's error 1003; the screen stays open and
		// nobody is logged in.
		assertEquals(login.getString(R.string.err1003), shadowOf(waitForDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
		assertFalse(GlobalData.getInstance().isUserLoggedIn());
	}

	@Test
	public void forgotPasswordOpensTheServersPage() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgotPasswordTextView).performClick();
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Following the browser's URL proves the server actually serves the page.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		assertEquals(200, page.getResponseCode());
	}

	@Test
	public void aNewUserSignsUpOnTwoPagesAndIsThenLoggedIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.signup).performClick();
		Intent toSignup = shadowOf(login).getNextStartedActivity();
		SignupActivity signup = openSignup(toSignup);
		String email = newEmail();
		fillPage1(signup, email, PASSWORD);
		fillPage2(signup, "Tel Aviv", "33", "Israel");
		// The verification dialog shows after sign-up, and the session is already kept by then.
		AlertDialog verification = waitForDialog();
		assertSession(email);
		assertEquals("Israel", GlobalData.getInstance().getUserData().country);

		// Closing the dialog with its neutral button finishes SignupActivity.
		verification.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(signup::isFinishing);
		shadowOf(login).receiveResult(toSignup, Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void logOutFromTheMenuEndsTheSessionAndOpensWelcome() throws Exception {
		logInNewUser();
		// The token is kept so it can be sent directly after logout.
		String token = rememberToken();
		connectServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.logout);
		// Logout runs in the background, so the test waits for Welcome to be started for a result.
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The user is cleared in memory, in storage and from the cookie store.
		assertTrue(GlobalData.getInstance().getUserData().isEmpty());
		UserData stored = new UserData();
		stored.load();
		assertTrue(stored.isEmpty());
		assertNull(rememberToken());

		// Sending the old token itself proves the server ended the session; error 1004 comes back.
		HttpURLConnection c = (HttpURLConnection) new URL(AppWebHelper.getInstance().getServerUrl() + main.getString(R.string.groups_url)).openConnection();
		c.setRequestProperty("Cookie", "remember_token=" + token);
		try (InputStream in = c.getInputStream()) {
			assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("\"error_code\":1004"));
		}
	}

	@Test
	public void badInputIsMarkedAndNothingIsSent() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// "someone@example" has no dot and "abc" is three characters, so both fields are refused;
		// "abcd" at four characters passes below.
		submit(login, "someone@example", "abc");
		assertErrors(login, R.string.invalid_email_address, R.string.password_is_too_short);
		// No task means no request was sent.
		assertNull(login.getActivityAsyncTask());

		SignupActivity signup = openSignup(new Intent());
		fillPage1(signup, "someone.example.com", "abc");
		assertErrors(signup, R.string.invalid_email_address, R.string.password_is_too_short);
		// Page 1 stays shown after a refused submit.
		assertEquals(0, flipper(signup).getDisplayedChild());
		fillPage1(signup, "someone@example.com", "abcd");
		// A null country selects position 0, which counts as no country.
		fillPage2(signup, "", "", null);
		assertEquals(signup.getString(R.string.city_name_is_empty), ((EditText) signup.findViewById(R.id.cityEditText)).getError().toString());
		assertEquals(signup.getString(R.string.age_is_empty), ((EditText) signup.findViewById(R.id.ageEditText)).getError().toString());
		// The dialog lists every error as "- " plus its text and a newline, in order city, age,
		// country.
		assertEquals("- " + signup.getString(R.string.city_name_is_empty) + "\n- " + signup.getString(R.string.age_is_empty)
				+ "\n- " + signup.getString(R.string.country_name_is_empty) + "\n",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(signup.getActivityAsyncTask());
	}

	private static void submit(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.emailEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
		login.findViewById(R.id.done).performClick();
	}

	private static SignupActivity openSignup(Intent intent) {
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, intent).setup().get();
		// Robolectric's ViewAnimator shadow does not wrap the index when the first page is added at 0,
		// so it starts on page 2; a device starts on page 1.
		flipper(signup).setDisplayedChild(0);
		return signup;
	}

	private static ViewFlipper flipper(SignupActivity signup) {
		// The flipper is the first child of the root view.
		return (ViewFlipper) ((ViewGroup) signup.getRootView()).getChildAt(0);
	}

	private static void fillPage1(SignupActivity signup, String email, String password) {
		((EditText) signup.findViewById(R.id.emailEditText)).setText(email);
		((EditText) signup.findViewById(R.id.passwordEditText)).setText(password);
		flipper(signup).getChildAt(0).findViewById(R.id.done).performClick();
	}

	private static void fillPage2(SignupActivity signup, String city, String age, String country) {
		// Page 2 being shown proves page 1 was accepted.
		assertEquals(1, flipper(signup).getDisplayedChild());
		((EditText) signup.findViewById(R.id.cityEditText)).setText(city);
		((EditText) signup.findViewById(R.id.ageEditText)).setText(age);
		Spinner countries = (Spinner) signup.findViewById(R.id.country_spinner);
		// The country is chosen by its index in the app's country names list.
		countries.setSelection(country == null ? 0 : Arrays.asList(GlobalData.getInstance().getCountryCodes().getCountryNamesList()).indexOf(country));
		flipper(signup).getChildAt(1).findViewById(R.id.done).performClick();
	}

	/** The alert the task shows when it is done (the progress dialog is an AlertDialog too). */
	private static AlertDialog waitForDialog() throws Exception {
		// A ProgressDialog is skipped, so the wait ends only on the dialog shown when the task is
		// done.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog == false
				&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertErrors(Activity activity, int emailError, int passwordError) {
		assertEquals(activity.getString(emailError), ((EditText) activity.findViewById(R.id.emailEditText)).getError().toString());
		assertEquals(activity.getString(passwordError), ((EditText) activity.findViewById(R.id.passwordEditText)).getError().toString());
	}

	/** The session is kept: the cookie store holds remember_token and the user data is saved. */
	private static void assertSession(String email) {
		assertTrue(rememberToken() != null);
		UserData stored = new UserData();
		stored.load();
		assertEquals(email, stored.email);
		assertTrue(GlobalData.getInstance().isUserLoggedIn());
	}

	private static String rememberToken() {
		// Scans the cookie store; null means no remember_token.
		for (Cookie cookie : AppWebHelper.getInstance().getCookies()) {
			if (cookie.getName().equals("remember_token")) {
				return cookie.getValue();
			}
		}
		return null;
	}
}
