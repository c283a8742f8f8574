package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.AnimationsContainer;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** Poll details: the pager and its three modes, stopping a poll, statistics and sharing. */
public class PollDetailsTest extends PollsTestCase {

	private static ActivityController<PollDetailsActivity> details(PollListDataType type, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PollDetailsActivity.class)
				.putExtra("type", type.ordinal()).putExtra("position", position).putExtra("PollIDsList", polls(type));
		return Robolectric.buildActivity(PollDetailsActivity.class, intent).setup();
	}

	/** The text of the shown view of that id on a page, which holds a view for each mode. */
	private static String text(View view, int id) {
		if (view.getId() == id && view.isShown()) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = text(((ViewGroup) view).getChildAt(i), id);
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** An app that takes shared text. */
	private static void installTextApp(PollDetailsActivity activity, ComponentName app) throws Exception {
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("text/plain");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, send);
	}

	@Test
	public void ownPollsPagerStopStatisticsAndShare() throws Exception {
		String woman = newEmail();
		signUp(woman, false, 40, "Tel Aviv", "Israel");
		String poster = logInNewUser();
		int first = ask(1, "Is it hot?", 5, null);
		int second = ask(1, "Is it cold?", 5, jpeg("cold.jpg"));
		logIn(woman);
		answer(second, 1);
		logIn(poster);
		loadPolls();
		connectServices();
		PollDetailsActivity activity = details(PollListDataType.POLLS_I_POSTED, 0).get();

		// The newest own poll is running: its live counts and the stop control; next and back.
		View page = page(activity, second), prev = activity.findViewById(R.id.previos_page), next = activity.findViewById(R.id.next_page);
		assertTrue(page.findViewById(R.id.stop_poll_bubble).isShown());
		assertEquals("1", text(page, R.id.answered_yes_textview));
		assertEquals(View.INVISIBLE, prev.getVisibility());
		next.performClick();
		assertEquals(View.VISIBLE, prev.getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		assertTrue(page(activity, first).findViewById(R.id.stop_poll_bubble).isShown());
		prev.performClick();

		// Stopped after the confirmation, it offers to share for credits and shows its final results.
		page.findViewById(R.id.stop_poll_bubble).performClick();
		assertEquals(str(R.string.do_you_want_to_stop_this_poll), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.gain_back_credits), ((TextView) popup.findViewById(R.id.message)).getText().toString());
		assertEquals(PollStatusType.POLL_STATUS_CANCELED.ordinal(), PollsDataManager.getInstance().getPollDBD(second).status);
		assertFalse(page.findViewById(R.id.stop_poll_bubble).isShown());

		// Its statistics: one woman of 40 said yes, and the poll went to everyone.
		waitFor(() -> page.findViewById(R.id.yes_statistics_wrapper).isShown());
		assertEquals("100% women", text(page, R.id.yes_percent_women));
		assertEquals(str(R.string.average_age) + " 40", text(page, R.id.yes_average_age));
		assertEquals("Audience: men and women, ages 0-120, worldwide", text(page, R.id.audience_text));
		// Both bars are filled by the men's share: none of the yes and none of the no.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.findViewById(R.id.no_percentage_bar_wrapper).getWidth() > 0);
		assertEquals(0, page.findViewById(R.id.yes_percentage_bar_fill).getWidth());
		assertEquals(0, page.findViewById(R.id.no_percentage_bar_fill).getWidth());

		// Shared from the popup: 10 credits back, and a chooser of the allowed apps with the results and the photo.
		installTextApp(activity, new ComponentName("com.google.android.gm", "com.google.android.gm.ComposeActivity"));
		popup.findViewById(R.id.share_btn).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("com.google.android.gm", target.getPackage());
		assertEquals(str(R.string.share_my_results_subject), target.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I asked 5 people aged 0 to 120, worldwide:\nIs it cold?\nYes: 1 (100%)\nNo: 0 (0%)\nSee the poll: "
				+ str(R.string.share_poll_url) + second, target.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		assertEquals(100, GlobalData.getInstance().getUserData().credits);
	}

	@Test
	public void communityPollsAskForAnAnswerOrShowResultsWithTheSharePopup() throws Exception {
		String poster = newEmail();
		signUp(poster, true, 50, "Haifa", "Israel");
		logIn(poster);
		int open = ask(1, "Tea?", 3, null);
		int answered = ask(1, "Coffee?", 3, null);
		logInNewUser();
		answer(answered, 0);
		loadPolls();
		connectServices();

		// The first opening of a result shows the share popup, and the count restarts at 9.
		PollDetailsActivity activity = details(PollListDataType.MOST_RECENT_COMMUNITY_POLLS, 0).get();
		Dialog popup = ShadowDialog.getLatestDialog();
		assertEquals(str(R.string.gain_10_credits), ((TextView) popup.findViewById(R.id.message)).getText().toString());
		assertEquals(9, GlobalData.getInstance().getUserData().popup_counter);
		assertTrue(page(activity, answered).findViewById(R.id.share_btn).isShown());
		assertEquals("1", text(page(activity, answered), R.id.answered_no_textview));

		// The next poll is not answered yet: it asks for the answer.
		activity.findViewById(R.id.next_page).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page(activity, open).findViewById(R.id.yes_btn).isShown());

		// Opened again, no popup until the count is down.
		activity.finish();
		PollDetailsActivity again = details(PollListDataType.MOST_RECENT_COMMUNITY_POLLS, 0).get();
		assertSame(popup, ShadowDialog.getLatestDialog());
		assertEquals(8, GlobalData.getInstance().getUserData().popup_counter);

		// Shared with none of the allowed apps installed: the chooser offers the results to any app that takes text.
		installTextApp(again, new ComponentName("com.example.notes", "com.example.notes.NoteActivity"));
		page(again, answered).findViewById(R.id.share_btn).performClick();
		waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
		Intent target = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(target.getPackage());
		assertEquals(str(R.string.share_others_results_subject), target.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).endsWith(str(R.string.share_poll_url) + answered));
	}

	@Test
	public void awaitingAnswerAnimationStartedTwiceRunsOnce() {
		AnimationsContainer.FramesSequenceAnimation animation = AnimationsContainer.getInstance()
				.createMayorinoAnim(new ImageView(RuntimeEnvironment.getApplication()));
		final int[] stopped = {0};
		animation.setOnAnimationStoppedListener(() -> stopped[0]++);
		// Started from onResume and setUserVisibleHint in a row, before its first frame.
		animation.start();
		animation.start();
		shadowOf(Looper.getMainLooper()).idle();
		animation.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, stopped[0]);
	}
}
