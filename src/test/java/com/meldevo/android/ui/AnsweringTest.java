package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** The Answer page, answering from its rows, likes and the all-polls refresher. */
public class AnsweringTest extends AppTestCase {

	private AllPollsUpdateService mService;
	private MainActivity mMain;
	private AnswerFragment mFragment;
	private ListView mList;
	private int[] mIds;

	/**
	 * A poster asks the questions (sample size 2) in a new group; then a new user, logged in last,
	 * joins it and makes it active. Returns the poll ids, oldest first.
	 */
	static int[] askInNewGroup(String... questions) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppWebHelper web = AppWebHelper.getInstance();
		logInNewUser();
		MultipartEntity groupParts = new MultipartEntity();
		groupParts.addPart("group[name]", new StringBody("Answerers"));
		Group group = web.getGson().fromJson(web.JSONObjectfromUrlPost(web.getServerUrl() + context.getString(R.string.groups_url), groupParts).Content, Group.class);
		int[] ids = new int[questions.length];
		for (int i = 0; i < questions.length; i++) {
			ids[i] = ask(group.id, questions[i], 2, null);
		}
		logInNewUser();
		web.JSONObjectfromUrlPost(web.getServerUrl() + String.format(context.getString(R.string.join_url), group.id), new ArrayList<NameValuePair>());
		GroupsManager.getInstance().setActiveGroup(group);
		return ids;
	}

	/**
	 * Opens the main screen with the all-polls service bound, starts the service as MainActivity
	 * asks, and waits on the Answer page until the service's first run has filled the recent list.
	 */
	private void openAnswerPage(String... questions) throws Exception {
		mIds = askInNewGroup(questions);
		connectServices();
		Application app = RuntimeEnvironment.getApplication();
		mService = Robolectric.buildService(AllPollsUpdateService.class).create().get();
		Intent intent = new Intent(app, AllPollsUpdateService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), mService.onBind(intent));
		mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started;
		while (!(started = shadowOf(app).getNextStartedService()).getComponent().equals(intent.getComponent()));
		mService.onStartCommand(started, 0, 1);
		mMain.findViewById(R.id.ansewer_tab_title).performClick();
		for (Fragment f : mMain.getSupportFragmentManager().getFragments()) {
			if (f instanceof AnswerFragment) {
				mFragment = (AnswerFragment) f;
			}
		}
		mList = (ListView) ((ViewGroup) mFragment.getView().findViewById(R.id.list_wrapper)).getChildAt(0);
		waitFor(() -> mList.getAdapter().getCount() == Math.min(questions.length, 25) + 1);
	}

	@After
	public void stopService() {
		if (mService != null) {
			mService.onDestroy();
		}
	}

	@Test
	public void answerPageListsPagesAndOpensDetails() throws Exception {
		String[] questions = new String[26];
		for (int i = 0; i < questions.length; i++) {
			questions[i] = "Question " + i;
		}
		openAnswerPage(questions);
		// An answer given elsewhere shows after a pull on the list, which asks for the same 25 again.
		answerOnServer(mIds[25], "1");
		assertEquals(0, mList.getAdapter().getItemViewType(0));
		final View showMore = mFragment.getView().findViewById(R.id.showMoreTextView);
		pull(mList);
		waitFor(() -> showMore.getVisibility() == View.VISIBLE);
		assertEquals(1, mList.getAdapter().getItemViewType(0));
		((View) showMore.getParent()).performClick();
		waitFor(() -> mList.getAdapter().getCount() == 27);
		// The popular tab offers its own next page though the recent list reached its end, and a
		// row tap opens the details with the tab's title.
		mFragment.getView().findViewById(R.id.popular).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(26, mList.getAdapter().getCount());
		((View) showMore.getParent()).performClick();
		waitFor(() -> mList.getAdapter().getCount() == 27);
		mList.getChildAt(0).performClick();
		Intent details = shadowOf(mMain).getNextStartedActivity();
		assertEquals(PollDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(mMain.getString(R.string.popular_details_title), details.getStringExtra("title"));
		assertEquals(0, details.getIntExtra("position", -1));
		// My likes, chosen while a pull of the popular list is pending, keeps its own empty list
		// after the pull's reply (which brings an answer given elsewhere) is in.
		answerOnServer(mIds[0], "0");
		pull(mList);
		mFragment.getView().findViewById(R.id.my_likes).performClick();
		waitFor(() -> PollsDataManager.getInstance().getPollDBD(mIds[0]).answer == 0
				&& ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		assertEquals(1, mList.getAdapter().getCount());
	}

	@Test
	public void answerPassAndReportFromRows() throws Exception {
		openAnswerPage("Red?", "Green?", "Blue?", "Gold?");
		TextView credits = (TextView) mMain.getActionBar().getCustomView().findViewById(R.id.num_of_credits);
		assertEquals("100", credits.getText().toString());
		// Yes on the newest: the row shows the counts and the mark, and the credits go up.
		row(0).findViewById(R.id.yes_btn).performClick();
		waitFor(() -> !mMain.getProgressDialog().isShowing());
		View answered = row(0);
		assertEquals("1", ((TextView) answered.findViewById(R.id.answered_yes_textview)).getText().toString());
		assertEquals("0", ((TextView) answered.findViewById(R.id.answered_no_textview)).getText().toString());
		assertEquals(View.VISIBLE, answered.findViewById(R.id.user_answered_yes_img).getVisibility());
		assertEquals("101", credits.getText().toString());
		// Pass earns nothing.
		row(1).findViewById(R.id.pass_btn).performClick();
		waitFor(() -> !mMain.getProgressDialog().isShowing());
		assertEquals(1, mList.getAdapter().getItemViewType(1));
		assertEquals("101", credits.getText().toString());
		// Report from the "more" menu: the row goes at once, the server has the report, and the row
		// stays gone after the server's reply and after a pull.
		row(2).findViewById(R.id.more_btn).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		assertEquals(4, mList.getAdapter().getCount());
		waitFor(() -> !mMain.getProgressDialog().isShowing());
		assertEquals(3, pollOnServer(mIds[1]).getInt("answer"));
		assertEquals(4, mList.getAdapter().getCount());
		View refreshing = pull(mList);
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		waitFor(() -> refreshing.getVisibility() == View.GONE);
		assertEquals("Red?", ((TextView) row(2).findViewById(R.id.questionTextView)).getText().toString());
		// A refused answer shows the server's reason (the oldest is last).
		answerOnServer(mIds[0], "0");
		row(2).findViewById(R.id.no_btn).performClick();
		waitFor(() -> !mMain.getProgressDialog().isShowing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(mMain.getString(R.string.err2003), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The active group's credits earned here are still there after a restart.
		GroupsManager.getInstance().destroy();
		assertEquals("101", "" + GroupsManager.getInstance().getUserCredits());
	}

	@Test
	public void likeShowsAtOnceAndReachesServerAndMyLikes() throws Exception {
		openAnswerPage("Tea?");
		row(0).findViewById(R.id.yes_btn).performClick();
		waitFor(() -> !mMain.getProgressDialog().isShowing());
		row(0).findViewById(R.id.like_btn).performClick();
		View liked = row(0);
		assertEquals(R.drawable.like_selected, shadowOf(((ImageView) liked.findViewById(R.id.like_btn)).getDrawable()).getCreatedFromResId());
		assertEquals("1", ((TextView) liked.findViewById(R.id.num_of_likes)).getText().toString());
		// The favourite reaches the server five seconds after the last change.
		assertFalse(pollOnServer(mIds[0]).getBoolean("is_favorite"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> pollOnServer(mIds[0]).getBoolean("is_favorite"));
		// The refresher, asked for an update, brings it into "my likes".
		mService.scheduleDataUpdate();
		waitFor(() -> loaded(PollListDataType.USER_LIKES).size() == 1);
		mFragment.getView().findViewById(R.id.my_likes).performClick();
		assertEquals(2, mList.getAdapter().getCount());
		// Unlike: at once on screen, then on the server.
		row(0).findViewById(R.id.like_btn).performClick();
		assertEquals("0", ((TextView) row(0).findViewById(R.id.num_of_likes)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor(() -> !pollOnServer(mIds[0]).getBoolean("is_favorite"));
	}

	private View row(int position) {
		return mList.getAdapter().getView(position, null, mList);
	}

	static PollIDsList loaded(PollListDataType type) {
		PollIDsList list = new PollIDsList(type);
		list.load();
		return list;
	}

	static org.json.JSONObject pollOnServer(int pollId) {
		Context context = RuntimeEnvironment.getApplication();
		AppWebHelper web = AppWebHelper.getInstance();
		return web.JSONObjectfromUrlGet(web.getServerUrl() + String.format(context.getString(R.string.get_poll_info_url), pollId)).JSONObjectContent;
	}

	static void answerOnServer(int pollId, String answer) {
		Context context = RuntimeEnvironment.getApplication();
		AppWebHelper web = AppWebHelper.getInstance();
		assertEquals(-1, web.JSONObjectfromUrlPost(web.getServerUrl() + String.format(context.getString(R.string.send_answer_comunity_poll_url), pollId),
				Arrays.<NameValuePair>asList(new BasicNameValuePair("poll[answer]", answer))).ErrorCode);
	}

	/** Pulls the view down by the height of its pull-to-refresh layout; returns the layout's header. */
	static View pull(View pulled) {
		View layout = pulled;
		while (!(layout instanceof PullToRefreshLayout)) {
			layout = (View) layout.getParent();
		}
		int[] at = new int[2];
		pulled.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			int dy = action == MotionEvent.ACTION_DOWN ? 0 : layout.getHeight();
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5 + dy, 0));
		}
		return ((ViewGroup) layout).getChildAt(((ViewGroup) layout).getChildCount() - 1);
	}
}
