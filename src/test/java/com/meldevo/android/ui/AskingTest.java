/*
 * These Robolectric tests drive MainActivity's Ask screen through its views and shadows. They
 * cover the checks on the question and size fields, the audience filter dialog, taking a photo
 * from the gallery, a share or the camera, and what a sent poll changes: the posted-polls list,
 * the list rows, the user's credits and the server's statistics. Each test logs in a fresh user
 * with the inherited helpers, then uses waitFor for results that arrive later. MediaProvider must
 * be registered under the media authority before a camera step. text reads list rows through the
 * adapter, so rows need not be on screen.
 */
package com.meldevo.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.ObjectParser;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.Statistics;
import com.meldevo.android.utils.AppWebHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** The Ask tab: the main tabs, composing and sending a poll and the My polls list. */
public class AskingTest extends PollsTestCase {

	/**
	 * Runs the tasks queued on the main looper, so that work posted by the previous step, such as
	 * the filter's confirmation or a list scroll, has run before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollIsCheckedThenSentWithItsAudienceAndPhoto() throws Exception {
		logInNewUser();
		connectServices();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText question = (EditText) main.findViewById(R.id.questionEditText);
		EditText size = (EditText) main.findViewById(R.id.numOfPeopleEditText);
		View send = main.findViewById(R.id.send_poll);

		// The checks: a size above the 100 credits, a size that is no number, a question of two letters.
		question.setText(" Hi ");
		// One click sets both errors, so a failed size check does not stop the question from being
		// checked too.
		size.setText("101");
		send.performClick();
		assertEquals(str(R.string.poll_size_too_big), size.getError().toString());
		assertEquals(str(R.string.invalid_question), question.getError().toString());
		// A size that is not a number gets its own message, different from the too-big one.
		size.setText("ten");
		send.performClick();
		assertEquals(str(R.string.invalid_poll_size), size.getError().toString());

		// The audience: women of 20 to 60 living in Köln, Germany.
		main.findViewById(R.id.filter_btn).performClick();
		// The latest AlertDialog is the filter just opened by the click, and its fields are found
		// by id in the dialog's own view.
		AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
		filter.findViewById(R.id.women).performClick();
		((EditText) filter.findViewById(R.id.from_age)).setText("20");
		((EditText) filter.findViewById(R.id.to_age)).setText("60");
		((EditText) filter.findViewById(R.id.city)).setText("Köln");
		((Spinner) filter.findViewById(R.id.country)).setSelection(Arrays.asList(GlobalData.getInstance().getCountryNames()).indexOf("Germany"));
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the confirmation posted to the main looper, so the filter is in place before
		// the poll is sent.
		idle();

		// A photo from the gallery.
		main.findViewById(R.id.photoImageView).performClick();
		// Item 1 of the photo chooser is the gallery, and item 0 is the camera, as the next test
		// shows. The gallery is started for a result with ACTION_PICK, and that result is answered
		// with a file Uri standing for the chosen image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("gallery.jpg"))));

		question.setText("Will it rain tomorrow");
		size.setText("5");
		send.performClick();
		// Sending completes later, so the test waits until the posted-polls list holds exactly one
		// poll, then until the form's question is cleared.
		waitFor(() -> polls(PollListDataType.POLLS_I_POSTED).size() == 1);
		waitFor(() -> question.getText().length() == 0);

		int id = polls(PollListDataType.POLLS_I_POSTED).get(0);
		PollDBD poll = PollsDataManager.getInstance().getPollDBD(id);
		// The stored question has a question mark added to the typed text: "Will it rain tomorrow"
		// becomes "Will it rain tomorrow?".
		assertEquals("Will it rain tomorrow?", poll.question);
		// The form sits in the ListView that is its parent. With one live poll the rows are: 0 the
		// form header, 1 the LIVE title, 2 the poll, 3 the footer. That gives the count of 4, and
		// there is no OLD title.
		ListView list = (ListView) main.findViewById(R.id.fragment_ask_question_wrapper).getParent();
		assertEquals(poll.question, text(list, 2, R.id.questionTextView)); // the row under the title
		assertEquals(str(R.string.live_questions_capitas), text(list, 1, 0)); // a live poll, and no "old" title
		assertEquals(4, list.getCount());
		// The photo has been uploaded, and its URL points at the local loopback server.
		assertTrue(poll.image_url.startsWith("http://127.0.0.1"));
		// A poll for 5 people costs 5 credits: 100 − 5 = 95.
		assertEquals(95, GlobalData.getInstance().getUserData().credits);
		AppWebHelper web = AppWebHelper.getInstance();
		// The audience is checked on the server. The poll id is formatted into the statistics URL,
		// the answer is parsed, and its filter must match the dialog's choices, with a sample size
		// of the typed 5.
		Statistics stats = ObjectParser.getInstance().parsePollsStatistics(
				web.JSONObjectfromUrlGet(String.format(web.getServerUrl() + str(R.string.get_poll_statistics_url), id)).Content);
		assertEquals("Women", stats.filter.sex);
		assertEquals(Arrays.asList(20, 60, 5), Arrays.asList(stats.filter.age_min, stats.filter.age_max, stats.result.sample_size));
		assertEquals(Arrays.asList("Köln", "Germany"), Arrays.asList(stats.filter.city, stats.filter.country));
	}

	@Test
	public void sharedAndCameraImagesLandInTheAskForm() throws Exception {
		logInNewUser();
		connectServices();
		// Starting MainActivity with an ACTION_SEND intent that carries an image stream shows the
		// shared image in the photo view.
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg("shared.jpg")));
		// Starting the camera scans its output file through the device's media provider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, share).setup().get();
		ImageView photo = (ImageView) main.findViewById(R.id.photoImageView);
		// The photo view's scale type is this test's only sign of its state: CENTER_CROP while an
		// image is shown, FIT_XY once it is cleared.
		assertEquals(ImageView.ScaleType.CENTER_CROP, photo.getScaleType());

		// A tap on the photo clears it and offers the camera, which gets the screen's rotation locked.
		photo.performClick();
		assertEquals(ImageView.ScaleType.FIT_XY, photo.getScaleType());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
		// The camera result carries no data, yet the photo shows again, so the image comes from
		// the app's question image file. The test copies a JPEG there before returning RESULT_OK.
		FileUtils.copyFile(jpeg("camera.jpg"), GlobalData.getInstance().getQuestionImageFile());
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals(ImageView.ScaleType.CENTER_CROP, photo.getScaleType());
		// The lock is released to sensor portrait, not to an unspecified orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
	}

	@Test
	public void myPollsListAndTheTabs() throws Exception {
		logInNewUser();
		// Each of the 24 polls is stopped, so all of them list under the OLD title. The two live
		// polls follow, B after A, so B lists first.
		for (int i = 0; i < 24; i++) {
			stop(ask(1, "Old poll " + i + "?", 1, null));
		}
		// A's id is kept to check the row tap later.
		int older = ask(1, "Live poll A?", 1, null);
		ask(1, "Live poll B?", 1, null);
		connectServices(AllPollsUpdateService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.fragment_ask_question_wrapper).getParent();
		// The header, 25 polls under their LIVE and OLD titles, and the footer.
		waitFor(() -> list.getCount() == 29);
		assertEquals(str(R.string.live_questions_capitas), text(list, 1, 0));
		assertEquals("Live poll B?", text(list, 2, R.id.questionTextView));
		assertEquals("Live poll A?", text(list, 3, R.id.questionTextView));
		assertEquals(str(R.string.old_questions_capitas), text(list, 4, 0));
		// Old polls also list newest first, so "Old poll 23?" heads the OLD section.
		assertEquals("Old poll 23?", text(list, 5, R.id.questionTextView));

		// Pulled down, the list loads its 25 polls again and offers more; the footer then loads the 26th.
		int[] at = new int[2];
		// The pull is built from raw touches: down 10 px inside the list's top-left corner on
		// screen, a move down by the window's full height, then up. All three go through the decor
		// view, as a real touch would.
		list.getLocationOnScreen(at);
		long t = SystemClock.uptimeMillis();
		View root = main.getWindow().getDecorView();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, at[0] + 10, at[1] + 10 + root.getHeight(), 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10 + root.getHeight(), 0));
		// The show-more text becomes visible once the reload is done; its parent is the footer row
		// that takes the click.
		View more = main.findViewById(R.id.showMoreTextView);
		waitFor(() -> more.getVisibility() == View.VISIBLE);
		((View) more.getParent()).performClick();
		waitFor(() -> list.getCount() == 30);

		// A tap on the last live poll opens that poll, whose id is the row's item id.
		list.performItemClick(null, 3, 0);
		Intent details = shadowOf(main).getNextStartedActivity();
		PollIDsList ids = (PollIDsList) details.getSerializableExtra("PollIDsList");
		assertEquals(older, ids.get(details.getIntExtra("position", -1)));
		assertEquals(older, list.getItemIdAtPosition(3));

		// The tabs: a tap, a swipe back, and a tap on the tab shown, which scrolls its list to the top.
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		View askTab = main.findViewById(R.id.ask_tab_title), answerTab = main.findViewById(R.id.ansewer_tab_title);
		// The title of the tab shown is disabled and the other is enabled. A swipe made through
		// setCurrentItem updates them the same way a tap does.
		answerTab.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertFalse(answerTab.isEnabled());
		assertTrue(askTab.isEnabled());
		pager.setCurrentItem(0);
		assertFalse(askTab.isEnabled());
		// setSelection(20) and idle move the list down. A tap on the Ask tab, which is already
		// current, then brings it back to position 0.
		list.setSelection(20);
		idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		askTab.performClick();
		idle();
		assertEquals(0, list.getFirstVisiblePosition());
	}

	/** The device's media provider, as far as a camera intent needs it. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Each method answers with an empty Bundle, true, null or 0. Nothing is stored, so every
		 * query returns null.
		 */
		public Bundle call(String method, String arg, Bundle extras) { return new Bundle(); }
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** The text of a view in a list row (0: the row itself). */
	private static String text(ListView list, int position, int id) {
		// Builds a new row view from the adapter with no recycled view, so any position can be
		// read, laid out or not. An id of 0 means the row itself is the TextView, as for the LIVE
		// and OLD titles.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
	}
}
