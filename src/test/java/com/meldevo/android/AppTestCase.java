package com.meldevo.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.StandInServer;

/**
 * Base of the app's tests: the stand-in server runs on the port that release_server_url names,
 * and every test starts from a fresh process state (the app's singletons live in static fields,
 * which Robolectric keeps from one test to the next).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static StandInServer sServer;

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

	@Before
	public void resetProcessState() throws Exception {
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
}
