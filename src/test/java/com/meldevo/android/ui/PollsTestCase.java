/*
 * Helpers the poll tests build on. The data is set up on the server through the app's web helper:
 * stopping and answering polls by id, plus a JPEG file to attach. loadPolls fetches every poll
 * list through PollsDataManager and blocks until its foreground callback has run. polls then reads
 * a stored list, and page finds a poll's page among an activity's fragments. url joins the web
 * helper's server address with a formatted string resource, so every server call here depends on
 * both.
 */
package com.meldevo.android.ui;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.PollsResultProcessor;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** What the polls tests share: polls stopped, answered and loaded as the app does. */
public abstract class PollsTestCase extends AppTestCase {
	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * The string resource is a format pattern that args fill, such as a poll id placed into the
	 * poll's path. The result is appended to the server address.
	 */
	private static String url(int id, Object... args) {
		return AppWebHelper.getInstance().getServerUrl() + String.format(str(id), args);
	}

	/** A 1600x1200 JPEG file. */
	protected static File jpeg(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(f);
		// A blank 1600x1200 ARGB bitmap compressed to JPEG at quality 80 in the app's cache
		// directory. A repeated name overwrites the earlier file.
		Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		return f;
	}

	/** The poster stops the poll. */
	protected static void stop(int pollId) {
		// Sends a PUT with the single form field poll[status] set to "3" to the poll's info URL.
		// The response is not checked.
		AppWebHelper.getInstance().JSONObjectfromUrlPut(url(R.string.get_poll_info_url, pollId),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("poll[status]", "3")));
	}

	/** The logged-in user answers the poll: 1 yes, 0 no. */
	protected static void answer(int pollId, int answer) {
		// The answer is sent as its decimal text, so 1 goes out as "1".
		AppWebHelper.getInstance().JSONObjectfromUrlPost(url(R.string.send_answer_comunity_poll_url, pollId),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("poll[answer]", "" + answer)));
	}

	/** Loads every poll list from the server, as AllPollsUpdateService does. */
	protected static void loadPolls() throws Exception {
		// A one-element array lets the anonymous callback set a flag that the waiting code can
		// read.
		final boolean[] done = {false};
		PollsDataManager.getInstance().getDefaultPolls(new PollsResultProcessor() {
			public void processPolls(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> lists) {
				// Only the foreground callback marks completion; the background hook does nothing.
				done[0] = true;
			}
			public void processPollsInBackground(AppWebHelper.JSONObjectResult response, ArrayList<PollIDsList> lists) {
			}
		}, new ArrayList<PollListDataType>(Arrays.asList(PollListDataType.POLLS_I_POSTED, PollListDataType.POLLS_I_ANSWERED,
				PollListDataType.MOST_RECENT_COMMUNITY_POLLS, PollListDataType.MOST_ANSWERED_COMMUNITY_POLLS, PollListDataType.USER_LIKES)), true);
		// Blocks until processPolls has run, so the lists are loaded before the test goes on.
		waitFor(() -> done[0]);
	}

	/** The ids of a stored poll list. */
	protected static PollIDsList polls(PollListDataType type) {
		PollIDsList list = new PollIDsList(type);
		// A new list is made and filled from storage on each call, so it reflects whatever is
		// stored at that moment.
		list.load();
		return list;
	}

	/** The details page of a poll. */
	protected static View page(FragmentActivity activity, int pollId) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Null fragments and fragments without arguments are skipped, and the first fragment
			// whose "poll_id" matches wins. getInt yields 0 for a missing key. The result is null
			// when nothing matches, or the fragment's view, which is null until that view is
			// created.
			if (f != null && f.getArguments() != null && f.getArguments().getInt("poll_id") == pollId) {
				return f.getView();
			}
		}
		return null;
	}
}
