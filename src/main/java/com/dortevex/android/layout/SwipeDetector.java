package com.dortevex.android.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Tells whether the last touch gesture was a swipe and in which direction: left to right, right
 * to left, top to bottom or bottom to top. It only watches, so the view still gets every event.
 */
public class SwipeDetector implements View.OnTouchListener {

	public static enum Action {
		LR, RL, TB, BT, None
	}

	/**
	 * The distance in pixels a finger must travel along one axis to count as a swipe.
	 */
	private static final int MIN_DISTANCE = 100;
	private float mDownX, mDownY;
	private Action mSwipeDetected = Action.None;

	public boolean swipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	/**
	 * A new gesture starts at ACTION_DOWN. The direction is decided while the finger moves, so a
	 * long press during a swipe sees it too, and the longer axis wins. Always returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			mSwipeDetected = Action.None;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - mDownX;
			float deltaY = event.getY() - mDownY;
			if (Math.abs(deltaX) >= Math.abs(deltaY)) {
				if (Math.abs(deltaX) > MIN_DISTANCE) {
					mSwipeDetected = deltaX > 0 ? Action.LR : Action.RL;
				}
			} else if (Math.abs(deltaY) > MIN_DISTANCE) {
				mSwipeDetected = deltaY > 0 ? Action.TB : Action.BT;
			}
			break;
		default:
			break;
		}
		return false;
	}
}
