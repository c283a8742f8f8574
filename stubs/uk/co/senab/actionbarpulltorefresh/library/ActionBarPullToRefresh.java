/*
 * Stand-in for ActionBarPullToRefresh of the ActionBar-PullToRefresh library, which no registry
 * serves. Only what the app calls.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * ActionBarPullToRefresh.from(activity).options(..).insertLayoutInto(viewGroup)
 * .theseChildrenArePullable(ids).listener(..).setup(pullToRefreshLayout)
 */
public class ActionBarPullToRefresh {

	public static SetupWizard from(Activity activity) {
		return new SetupWizard(activity);
	}

	public static class SetupWizard {
		private Activity mActivity;
		private Options mOptions;
		private ViewGroup mViewGroup;
		private int[] mPullableIds;
		private OnRefreshListener mListener;

		private SetupWizard(Activity activity) {
			mActivity = activity;
		}

		public SetupWizard options(Options options) {
			mOptions = options;
			return this;
		}

		/**
		 * setup() moves this view group's children into the PullToRefreshLayout and puts that in
		 * their place, filling the group.
		 */
		public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
			mViewGroup = viewGroup;
			return this;
		}

		/**
		 * Ids of the views, anywhere below the layout, that a pull may start on.
		 */
		public SetupWizard theseChildrenArePullable(int... viewIds) {
			mPullableIds = viewIds;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener) {
			mListener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout pullToRefreshLayout) {
			if (mViewGroup != null) {
				while (mViewGroup.getChildCount() > 0) {
					View child = mViewGroup.getChildAt(0);
					mViewGroup.removeViewAt(0);
					pullToRefreshLayout.addView(child);
				}
				mViewGroup.addView(pullToRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			if (mOptions != null && mOptions.headerLayout != 0) {
				pullToRefreshLayout.setHeaderView(LayoutInflater.from(mActivity).inflate(mOptions.headerLayout, pullToRefreshLayout, false));
			}
			pullToRefreshLayout.setPullableIds(mPullableIds);
			pullToRefreshLayout.setOnRefreshListener(mListener);
		}
	}
}
