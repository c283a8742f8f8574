/*
 * Robolectric tests of the layout helpers: LayoutUtils on an inflated AppViewFrameLayout, the IME
 * action of MultulineImeOptionsEditText, the counted rotation locks of ScreenOrientationHandler,
 * how SwipeListView and SwipeDetector tell taps from swipes, and how SmartFragmentPagerAdapter
 * tracks live fragments. Each test builds its own activity, and idling the main looper lets
 * pending layout, clicks and fragment transactions finish before the asserts.
 */
package com.dortevex.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.meldevo.android.AppTestCase;
import com.meldevo.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class LayoutLibTest extends AppTestCase {

	@Test
	public void frameLayoutInflatesItsLayoutAndLayoutUtilsStyleTheTree() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppViewFrameLayout frame = new AppViewFrameLayout(activity, R.layout.activity_login);
		assertEquals(1, frame.getChildCount());
		LayoutUtils.setFont(frame, Typeface.MONOSPACE);
		List<TextView> texts = new ArrayList<TextView>();
		collectTexts(frame, texts);
		// The login layout must yield several TextViews, so the check loop below cannot pass with
		// nothing to check.
		assertTrue(texts.size() > 2);
		for (TextView text : texts) {
			assertSame(Typeface.MONOSPACE, text.getTypeface());
		}
		LayoutUtils.setUnderline(texts.get(0));
		assertTrue((texts.get(0).getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
		// getSizeFromDP truncates while this rounds; the two agree where 10 dp is a whole number
		// of pixels, e.g. density 1.5 gives 15.
		assertEquals(Math.round(10 * activity.getResources().getDisplayMetrics().density), LayoutUtils.getSizeFromDP(activity, 10));
	}

	/**
	 * Walks the tree the same way setFont does, so it collects every TextView setFont should
	 * reach, without descending into TextView subclasses.
	 */
	private static void collectTexts(View view, List<TextView> texts) {
		if (view instanceof TextView) {
			texts.add((TextView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	@Test
	public void multilineEditTextKeepsTheImeActionGivenInXml() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MultulineImeOptionsEditText fromXml = new MultulineImeOptionsEditText(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.inputType, "textMultiLine").addAttribute(android.R.attr.imeOptions, "actionSend").build());
		EditorInfo info = new EditorInfo();
		fromXml.onCreateInputConnection(info);
		assertEquals(EditorInfo.IME_ACTION_SEND, info.imeOptions & EditorInfo.IME_MASK_ACTION);
		// The no-enter-action flag must stay clear even for multiline input, so the keyboard shows
		// the action key instead of a newline.
		assertEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);

		MultulineImeOptionsEditText plain = new MultulineImeOptionsEditText(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.inputType, "textMultiLine").build());
		info = new EditorInfo();
		plain.onCreateInputConnection(info);
		// With no imeOptions given, Done is expected as the action.
		assertEquals(EditorInfo.IME_ACTION_DONE, info.imeOptions & EditorInfo.IME_MASK_ACTION);
		assertEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	}

	@Test
	public void rotationLocksAreCountedAndReleaseToTheStoredSetting() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ScreenOrientationHandler handler = new ScreenOrientationHandler();
		// Two locks then two releases: the orientation stays portrait until the releases match the
		// locks, and then it becomes SENSOR_PORTRAIT.
		handler.setAllowRotation(activity, false);
		handler.setAllowRotation(activity, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		handler.setAllowRotation(activity, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		handler.setAllowRotation(activity, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// The count must not go below zero here, or the single lock further down would not bring
		// back portrait.
		handler.setAllowRotation(activity, true); // nothing locked: ignored
		// Storing landscape does not apply it; screenOrientationChangeNeeded reports the
		// difference and applyOrientationSettings applies it.
		handler.setOrientationSettings(activity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		assertTrue(handler.screenOrientationChangeNeeded(activity));
		handler.applyOrientationSettings(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		handler.setAllowRotation(activity, false);
		// While a lock is held, applying the settings keeps portrait rather than the stored
		// landscape.
		handler.applyOrientationSettings(activity);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}

	/**
	 * Replays x,y pairs as one gesture: the first pair is DOWN, the last is UP, and any pairs
	 * between are MOVE; two pairs give a plain DOWN and UP.
	 */
	private static void touch(View view, float... xy) {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, action, xy[i], xy[i + 1], 0));
		}
	}

	@Test
	public void swipeListViewHandsSwipesToItsSwipeListenerAndTapsToTheClickListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SwipeListView list = new SwipeListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
		activity.setContentView(list);
		final List<String> events = new ArrayList<String>();
		list.setOnItemClickListener((parent, view, position, id) -> events.add("click " + position));
		list.setOnItemSwipeListener((parent, view, position, id, action) -> events.add("swipe " + position + " " + action) || true);
		// Records only ACTION_DOWN and returns false, so the list still gets every event, and
		// "touch" marks the start of each gesture in the log.
		list.setOnTouchListener((view, event) -> event.getActionMasked() == MotionEvent.ACTION_DOWN && events.add("touch") && false);
		// Idling lays out the rows, so getChildAt(1) returns a row.
		shadowOf(Looper.getMainLooper()).idle();

		View row = list.getChildAt(1);
		float y = row.getTop() + row.getHeight() / 2f;
		// A tap in place on row 1, followed by a second of idle time so the click is delivered.
		touch(list, 10, y, 10, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The MOVE at 150 is exactly 100 px from the start and does not pass SwipeDetector's
		// strict limit; the UP at 20 is 230 px to the left, so row 1 reports RL and no click
		// follows.
		touch(list, 250, y, 150, y, 20, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[touch, click 1, touch, swipe 1 RL]", events.toString());

		SwipeDetector detector = new SwipeDetector();
		// From (10,10) to (15,200): dy 190 beats dx 5 and passes 100, so the result is TB.
		touch(row, detector, 10, 10, 15, 200);
		assertEquals(SwipeDetector.Action.TB, detector.getAction());
		// dx and dy are both 40, so the x axis wins the tie, but 40 is under 100, and the DOWN has
		// already reset the previous TB to None.
		touch(row, detector, 10, 10, 50, 50);
		assertEquals(SwipeDetector.Action.None, detector.getAction());
	}

	private static void touch(View view, SwipeDetector detector, float... xy) {
		// Placed on the row itself, the detector sees the events directly, outside the list's own
		// routing.
		view.setOnTouchListener(detector);
		touch(view, xy);
	}

	@Test
	public void smartPagerAdapterKnowsTheLiveFragments() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ViewPager pager = new ViewPager(activity);
		pager.setId(R.id.pager);
		activity.setContentView(pager);
		// Four pages of plain fragments; the ViewPager's default offscreen limit of one keeps only
		// the current page and its neighbours alive.
		SmartFragmentPagerAdapter adapter = new SmartFragmentPagerAdapter(activity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new Fragment();
			}

			@Override
			public int getCount() {
				return 4;
			}
		};
		pager.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.getFragment(0).isAdded());
		// On page 0 only pages 0 and 1 are instantiated, so page 3 has no fragment yet.
		assertNull(adapter.getFragment(3));
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		// Jumping to page 3 leaves only pages 2 and 3, so page 0 is destroyed and destroyItem
		// removes it from the adapter's map.
		assertNull(adapter.getFragment(0));
		assertTrue(adapter.getFragment(3).isAdded());
	}
}
