package com.meldevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.UserPollsUpdateService;
import com.meldevo.android.persistence.UserData;
import com.meldevo.android.utils.AppWebHelper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Base of the app's tests: the stand-in server runs on the port that release_server_url names,
 * and every test starts from a fresh process state: the app's singletons live in static fields,
 * which Robolectric keeps from one test to the next, so they are cleared after each test and the
 * next test's application builds them again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StandInServer sServer;
	protected static final String PASSWORD = "secret1";
	private static int sUsers;
	private static final List<Service> sServices = new ArrayList<Service>();

	private static final String[][] SINGLETONS = {
		{"com.meldevo.android.app.GlobalData", "mInstance"},
		{"com.meldevo.android.app.ObjectParser", "mInstance"},
		{"com.meldevo.android.app.ReceivedQuestionsContainer", "mInstance"},
		{"com.meldevo.android.app.Settings", "mInstance"},
		{"com.meldevo.android.app.DialogFactory", "mInstance"},
		{"com.meldevo.android.app.AnimationsContainer", "mInstance"},
		{"com.meldevo.android.app.PollsDataManager", "mInstance"},
		{"com.meldevo.android.app.GroupsManager", "mInstance"},
		{"com.meldevo.android.utils.DateToTextCalculator", "mInstance"},
		{"com.meldevo.android.utils.AppWebHelper", "mInstance"},
		{"com.meldevo.android.asyncTasks.SubmitFavoritesAsyncTask", "mSubmitter"},
		{"com.dortevex.android.utilslib.web.WebHelper", "mInstance"},
		{"com.dortevex.android.utilslib.web.WebHelper", "mHandler"},
		{"com.dortevex.android.utilslib.web.ListViewBackgroudDownloader", "mInstance"},
		{"com.dortevex.android.utilslib.web.ImageBackgroundDownloader", "mInstance"},
	};

	@BeforeClass
	public static void startServer() throws Exception {
		if (sServer == null) {
			sServer = StandInServer.start(StandInServer.DEFAULT_PORT);
		}
	}

	@After
	public void resetProcessState() throws Exception {
		for (Service service : sServices) {
			service.onDestroy();
		}
		sServices.clear();
		for (String[] s : SINGLETONS) {
			Field f = Class.forName(s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		Field launched = Class.forName("com.meldevo.android.ui.MainActivity").getDeclaredField("mJustLaunched");
		launched.setAccessible(true);
		launched.set(null, true);
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new e-mail address for each user a test signs up. */
	protected static String newEmail() {
		return "user" + (++sUsers) + "_" + System.nanoTime() + "@example.com";
	}

	/** Signs a user up on the stand-in server, as SignupActivity's task sends it. */
	protected static void signUp(String email, boolean male, int age, String city, String country) {
		Context context = RuntimeEnvironment.getApplication();
		List<NameValuePair> fields = Arrays.<NameValuePair>asList(
				new BasicNameValuePair("user[email]", email), new BasicNameValuePair("user[password]", PASSWORD),
				new BasicNameValuePair("user[sex]", String.valueOf(male)), new BasicNameValuePair("user[age]", String.valueOf(age)),
				new BasicNameValuePair("user[city]", city), new BasicNameValuePair("user[country]", country));
		AppWebHelper web = AppWebHelper.getInstance();
		if (web.JSONObjectfromUrlPost(web.getServerUrl() + context.getString(R.string.signup_url), fields).ErrorCode != -1) {
			throw new AssertionError("sign-up refused");
		}
	}

	/** Logs the user in through the app's web helper and keeps the user data, as LoginAsyncTask does. */
	protected static UserData logIn(String email) {
		Context context = RuntimeEnvironment.getApplication();
		AppWebHelper web = AppWebHelper.getInstance();
		AppWebHelper.JSONObjectResult res = web.JSONObjectfromUrlPost(web.getServerUrl() + context.getString(R.string.login_url),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("session[email]", email), new BasicNameValuePair("session[password]", PASSWORD)));
		UserData userData = web.getGson().fromJson(res.Content, UserData.class);
		GlobalData.getInstance().setUserData(userData);
		return userData;
	}

	/** A new user, signed up and logged in. */
	protected static String logInNewUser() {
		String email = newEmail();
		signUp(email, true, 30, "Haifa", "Israel");
		logIn(email);
		return email;
	}

	/**
	 * Lets the screens bind the two update services, which Robolectric does not start by itself,
	 * and starts those given, as Android does.
	 */
	protected static void connectServices(Class<?>... started) {
		Application app = RuntimeEnvironment.getApplication();
		// A device calls onServiceDisconnected only when the service's process dies.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		for (Class<? extends Service> c : Arrays.asList(UserPollsUpdateService.class, AllPollsUpdateService.class)) {
			Intent intent = new Intent(app, c);
			Service service = Robolectric.buildService(c, intent).create().get();
			sServices.add(service);
			if (Arrays.asList(started).contains(c)) {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
		}
	}

	/** The logged-in user asks a poll of the group, as AskQuestionAsyncTask sends it; returns its id. */
	protected static int ask(int groupId, String question, int size, File photo) throws Exception {
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("poll[group_id]", new StringBody("" + groupId));
		parts.addPart("poll[sample_size]", new StringBody("" + size));
		parts.addPart("poll[question]", new StringBody(URLEncoder.encode(question, "UTF-8")));
		if (photo != null) {
			parts.addPart("poll[photo]", new FileBody(photo, "image/jpeg"));
		}
		AppWebHelper web = AppWebHelper.getInstance();
		return web.JSONObjectfromUrlPost(web.getServerUrl() + RuntimeEnvironment.getApplication().getString(R.string.send_poll_url), parts)
				.JSONObjectContent.getInt("poll_id");
	}
}
