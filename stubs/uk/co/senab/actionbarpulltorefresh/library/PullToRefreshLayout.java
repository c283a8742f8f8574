/*
 * Stand-in for PullToRefreshLayout of the ActionBar-PullToRefresh library, which no registry
 * serves. Only what the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A FrameLayout that starts a refresh when a pullable view, scrolled to its top, is pulled down by
 * half this layout's height. It only watches the touch events, so the views still get them all. The
 * header layout shows from the refresh until setRefreshComplete().
 */
public class PullToRefreshLayout extends FrameLayout {
	private static final float REFRESH_DISTANCE = 0.5f;
	private int[] mPullableIds = new int[0];
	private OnRefreshListener mListener;
	private View mHeaderView;
	private boolean mRefreshing = false;
	private View mPulledView;
	private float mDownY;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	void setPullableIds(int[] pullableIds) {
		if (pullableIds != null) {
			mPullableIds = pullableIds;
		}
	}

	void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	void setHeaderView(View headerView) {
		mHeaderView = headerView;
		mHeaderView.setVisibility(View.GONE);
		addView(mHeaderView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	public void setRefreshComplete() {
		mRefreshing = false;
		if (mHeaderView != null) {
			mHeaderView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulledView = findPullableViewAt(event.getRawX(), event.getRawY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mPulledView != null && !mRefreshing && event.getY() - mDownY >= getHeight() * REFRESH_DISTANCE) {
				View pulledView = mPulledView;
				mPulledView = null;
				mRefreshing = true;
				if (mHeaderView != null) {
					mHeaderView.setVisibility(View.VISIBLE);
				}
				if (mListener != null) {
					mListener.onRefreshStarted(pulledView);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulledView = null;
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * The first shown pullable view under the screen point that can't scroll further up, or null.
	 */
	private View findPullableViewAt(float rawX, float rawY) {
		int[] location = new int[2];
		for (int id : mPullableIds) {
			View view = findViewById(id);
			if (view != null && view.isShown()) {
				view.getLocationOnScreen(location);
				if (rawX >= location[0] && rawX < location[0] + view.getWidth()
						&& rawY >= location[1] && rawY < location[1] + view.getHeight()) {
					return view.canScrollVertically(-1) ? null : view;
				}
			}
		}
		return null;
	}
}
