/*
 * Drives search from MainActivity's action bar. search types the text, fires the search action and
 * returns the intent the main screen started; the tests then open that intent as
 * SearchPollsActivity. The list type it carries follows the page: the answer tab gives community
 * polls, and the page the main screen opens on gives the user's own polls. Results load
 * asynchronously, so every row count is awaited with waitFor.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Searching polls from the action bar. */
public class SearchPollsTest extends AppTestCase {

	/** Types the text into the action bar's search field and sends it; returns what it started. */
	private static Intent search(MainActivity main, String text) {
		// The search field sits in the action bar's custom view and is opened by its search
		// button.
		View bar = main.getActionBar().getCustomView();
		bar.findViewById(R.id.search_button).performClick();
		EditText field = (EditText) bar.findViewById(R.id.search_src_text);
		field.setText(text);
		// Takes the same path as the keyboard's search key.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Null when nothing was started, as for text that is too short.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void communitySearchFromAnswerPagePagesAndActsOnResults() throws Exception {
		// A token from nanoTime keeps polls from earlier runs on the same server out of the
		// results.
		String token = "zz" + System.nanoTime();
		String[] questions = new String[26];
		for (int i = 0; i < questions.length; i++) {
			questions[i] = "Do you like " + token + " number " + i;
		}
		// 26 polls asked in a new group. ids[25] is the last asked and is expected first in the
		// results.
		int[] ids = AnsweringTest.askInNewGroup(questions);
		connectServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ansewer_tab_title).performClick();
		Intent intent = search(main, token);
		assertEquals(PollListDataType.MOST_RECENT_COMMUNITY_POLLS.ordinal(), intent.getIntExtra(PollListDataType.class.getName(), -1));
		SearchPollsActivity results = Robolectric.buildActivity(SearchPollsActivity.class, intent).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 26);
		assertEquals("Results for \"" + token + "\"", results.getActionBar().getTitle());
		// Scrolling to the end brings the second page.
		list.setSelection(25);
		waitFor(() -> list.getAdapter().getCount() == 27);
		// Answer, like and share the newest; its row opens the details.
		list.getAdapter().getView(0, null, list).findViewById(R.id.yes_btn).performClick();
		// Answering shows a progress dialog, and its hiding means the answer finished before the
		// row is rebuilt.
		waitFor(() -> !results.getProgressDialog().isShowing());
		// Rows are built with a null convertView, so each call reflects the adapter's current
		// data.
		View answered = list.getAdapter().getView(0, null, list);
		answered.findViewById(R.id.like_btn).performClick();
		// The like state is checked on a freshly built row, so it must be kept in the adapter's
		// data, not only on the clicked view.
		assertEquals(R.drawable.like_selected, shadowOf(((ImageView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.like_btn)).getDrawable()).getCreatedFromResId());
		answered.findViewById(R.id.share_btn).performClick();
		waitFor(() -> GroupsManager.getInstance().getUserCredits() == 111);
		answered.performClick();
		Intent details = shadowOf(results).getNextStartedActivity();
		// Details get the results screen's title and the result ids as their poll list, newest
		// first.
		assertEquals(results.getActionBar().getTitle(), details.getStringExtra("title"));
		assertEquals(ids[25], ((PollIDsList) details.getSerializableExtra("PollIDsList")).get(0));
	}

	@Test
	public void ownSearchFromAskPageAndTooShortTextDoesNothing() throws Exception {
		logInNewUser();
		String token = "yy" + System.nanoTime();
		int id = ask(1, "Mine " + token, 2, null);
		connectServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (shadowOf(main).getNextStartedActivity() != null);
		// One character starts nothing.
		assertNull(search(main, "y"));
		Intent intent = search(main, token);
		assertEquals(PollListDataType.POLLS_I_POSTED.ordinal(), intent.getIntExtra(PollListDataType.class.getName(), -1));
		SearchPollsActivity results = Robolectric.buildActivity(SearchPollsActivity.class, intent).setup().get();
		final ListView list = (ListView) results.findViewById(R.id.list_view);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Position 0 with no view is enough to reach the list's item click listener.
		list.performItemClick(null, 0, 0);
		Intent details = shadowOf(results).getNextStartedActivity();
		// The list type is passed on to details under "type".
		assertEquals(PollListDataType.POLLS_I_POSTED.ordinal(), details.getIntExtra("type", -1));
		assertEquals(id, ((PollIDsList) details.getSerializableExtra("PollIDsList")).get(0));
	}
}
