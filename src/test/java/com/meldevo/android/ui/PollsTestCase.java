package com.meldevo.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.PollsResultProcessor;
import com.meldevo.android.app.UserPollsUpdateService;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What the polls tests share: the update services, and polls asked and answered on the server. */
public abstract class PollsTestCase extends AppTestCase {
	private final List<Service> mServices = new ArrayList<Service>();

	/** Binds the two update services, one instance each, and starts those given, as Android does. */
	protected void bindServices(Class<?>... started) {
		Application app = RuntimeEnvironment.getApplication();
		for (Class<? extends Service> c : Arrays.asList(UserPollsUpdateService.class, AllPollsUpdateService.class)) {
			Intent intent = new Intent(app, c);
			Service service = Robolectric.buildService(c, intent).create().get();
			if (Arrays.asList(started).contains(c)) {
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
			mServices.add(service);
		}
	}

	@After
	public void stopServices() {
		for (Service s : mServices) {
			s.onDestroy();
		}
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String url(int id, Object... args) {
		return AppWebHelper.getInstance_3().getServerUrl() + String.format(str(id), args);
	}

	/** A 1600x1200 JPEG file. */
	protected static File jpeg(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return f;
	}

	/** Asks a poll of the default group as the logged-in user, as AskQuestionAsyncTask sends it; returns its id. */
	protected static int ask(String question, int size, File photo) throws Exception {
		MultipartEntity parts = new MultipartEntity();
		parts.addPart("poll[group_id]", new StringBody("1"));
		parts.addPart("poll[sample_size]", new StringBody("" + size));
		parts.addPart("poll[question]", new StringBody(URLEncoder.encode(question, "UTF-8")));
		if (photo != null) {
			parts.addPart("poll[photo]", new FileBody(photo, "image/jpeg"));
		}
		return new JSONObject(AppWebHelper.getInstance_3().JSONObjectfromUrlPost(url(R.string.send_poll_url), parts).Content).getInt("poll_id");
	}

	/** The poster stops the poll. */
	protected static void stop(int pollId) {
		AppWebHelper.getInstance_3().JSONObjectfromUrlPut(url(R.string.get_poll_info_url, pollId),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("poll[status]", "3")));
	}

	/** The logged-in user answers the poll: 1 yes, 0 no. */
	protected static void answer(int pollId, int answer) {
		AppWebHelper.getInstance_3().JSONObjectfromUrlPost(url(R.string.send_answer_comunity_poll_url, pollId),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("poll[answer]", "" + answer)));
	}

	/** Loads every poll list from the server, as AllPollsUpdateService does. */
	protected static void loadPolls() throws Exception {
		final boolean[] done = {false};
		PollsDataManager.getInstance().getDefaultPolls(new PollsResultProcessor() {
			public void processPolls(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> lists) {
				done[0] = true;
			}
			public void processPollsInBackground(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> lists) {
			}
		}, new ArrayList<PollListDataType>(Arrays.asList(PollListDataType.POLLS_I_POSTED, PollListDataType.POLLS_I_ANSWERED,
				PollListDataType.MOST_RECENT_COMMUNITY_POLLS, PollListDataType.MOST_ANSWERED_COMMUNITY_POLLS, PollListDataType.USER_LIKES)), true);
		waitFor(() -> done[0]);
	}

	/** The ids of a stored poll list. */
	protected static PollIDsList polls(PollListDataType type) {
		PollIDsList list = new PollIDsList(type);
		list.load();
		return list;
	}

	/** The details page of a poll. */
	protected static View page(FragmentActivity activity, int pollId) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getArguments() != null && f.getArguments().getInt("poll_id") == pollId) {
				return f.getView();
			}
		}
		return null;
	}
}
