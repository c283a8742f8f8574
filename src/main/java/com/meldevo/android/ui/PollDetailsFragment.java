/*
 * Shows one poll's details by stacking three full-size sub-views in a RelativeLayout and keeping
 * exactly one visible. newInstance packs the poll id and list type into the arguments, onCreate
 * unpacks them, and onCreateView builds the sub-views, wires their listeners and calls updateView.
 * updateView picks a mode from the list type and the poll's status or results, and the mode
 * setters refresh data and switch visibility. mViewMode and mOnCreateViewFinished are shared with
 * the lifecycle callbacks, which start the awaiting view's animation only in AwaitingAnswer mode
 * and stop it on pause or when leaving that mode.
 */
package com.meldevo.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.crittercism.app.Crittercism;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.asyncTasks.SendAnswerAsyncTask;
import com.meldevo.android.asyncTasks.ShareResultsAsyncTask;
import com.meldevo.android.persistence.PollDetailsItemUID;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;

public class PollDetailsFragment extends AppFragment implements ViewUpdater {
	private ViewAnswerRequest mAnswerRequestView;
	private ViewFinalResults mFinalResultsView;
	private ViewAwaitingAnswer mAwaitingAnswerView;
	/**
	 * All three sub-views share these fill-parent params, so they overlap and only visibility
	 * decides which one is seen.
	 */
	private RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * Starting as Uninitialized makes the first mode setter call always apply visibility.
	 */
	private ViewMode mViewMode = ViewMode.Uninitialized;
	private PollListDataType mType;
	private int mPollId;
	/**
	 * Stays false until the sub-views exist; startAnimation checks it because setUserVisibleHint
	 * can run before onCreateView.
	 */
	private boolean mOnCreateViewFinished = false;
	private PollsDataManager mPollsDataManager = PollsDataManager.getInstance();
	private static final String TAG = "PollDetailsFragment";

	private enum ViewMode {
		AnswerRequest, FinalResults, AwaitingAnswer, Uninitialized
	}

	/**
	 * The list type is stored as its ordinal under the enum's class name and the id under
	 * "poll_id"; onCreate reads back these same keys.
	 */
	public static PollDetailsFragment newInstance(int poll_id,
			PollListDataType pollListDataType) {
		PollDetailsFragment instance = new PollDetailsFragment();
		Bundle bundle = new Bundle(2);
		bundle.putInt(PollListDataType.class.getName(),
				pollListDataType.ordinal());
		bundle.putInt("poll_id", poll_id);
		instance.setArguments(bundle);
		return instance;
	}

	public void onCreate(Bundle savedInstanceState) {
		int typeInt = getArguments().getInt(PollListDataType.class.getName());
		// Turns the stored ordinal back into the enum, so PollListDataType's order must stay the
		// same between storing and reading.
		mType = PollListDataType.values()[typeInt];
		mPollId = getArguments().getInt("poll_id");
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A rebuilt hierarchy has new sub-views that are all GONE, so the mode is reset; otherwise
		// a setter could see an unchanged mode and never make the new view visible.
		mViewMode = ViewMode.Uninitialized;
		RelativeLayout rootView = new RelativeLayout(container.getContext());
		PollDetailsItemUID pollDetailsItemUID = mPollsDataManager
				.getPollDetailsItemUID(mPollId);

		// When no details exist for this id, the app goes back to the main activity and an empty
		// root is returned; mOnCreateViewFinished stays false, so no animation starts.
		if (pollDetailsItemUID == null) {
			this.getAppActivity().startActivityClearTop(GlobalData.MAIN_ACTIVITY);

			if (GlobalData.DEBUG_MODE == false) {
				Crittercism.logHandledException(new Throwable(
						"PollDetailsFragment.onCreateView: getPollDetailsItemUID(+"
								+ mPollId + ") returned null"));
			}
		} else {
			mAwaitingAnswerView = new ViewAwaitingAnswer(container);
			mAwaitingAnswerView.getView().setVisibility(View.GONE);
			rootView.addView(mAwaitingAnswerView.getView(), mLayoutParams);
			mAwaitingAnswerView
					.setListener(new ViewAwaitingAnswer.Listener() {
						public void stopPoll(int poll_id) {
							DialogFactory
									.getInstance()
									.createStopPollDialog(
											PollDetailsFragment.this
													.getAppActivity(), PollDetailsFragment.this,
													poll_id,
													PollDetailsFragment.this.mType)
									.show();
						}
					});

			mFinalResultsView = new ViewFinalResults(container);
			mFinalResultsView.getView().setVisibility(View.GONE);
			rootView.addView(mFinalResultsView.getView(), mLayoutParams);
			mFinalResultsView.setListener(new ViewFinalResults.Listener() {
				public void toggleFavorite(int pollId) {
					PollDetailsFragment.this.mPollsDataManager
							.toggleFavorite(pollId);
					PollDetailsFragment.this.mPollsDataManager
							.submitFavoritesInBackground();
					// Passing null makes updateView fetch fresh details from the manager, so the
					// toggled favorite shows.
					PollDetailsFragment.this.updateView(null);
				}

				public void sharePoll(int pollId) {
					PollDetailsFragment.this
							.setAsyncTask(new ShareResultsAsyncTask(
									PollDetailsFragment.this.getAppActivity(),
									pollId, mType));
					PollDetailsFragment.this.getAsyncTask().execute();
				}
			});

			mAnswerRequestView = new ViewAnswerRequest(container);
			mAnswerRequestView.getView().setVisibility(View.GONE);
			rootView.addView(mAnswerRequestView.getView(), mLayoutParams);
			this.mAnswerRequestView
					.setListener(new ViewAnswerRequest.Listener() {
						public void submitAnswer(int poll_id, GlobalData.AnswerType answer) {
							AppActivity activity = PollDetailsFragment.this
									.getAppActivity();
							// The progress dialog is shown first; the chosen answer goes to the
							// task as its execute argument.
							activity.getProgressDialog().show();
							activity.setActivityAsyncTask(new SendAnswerAsyncTask(
									PollDetailsFragment.this.getAppActivity(),
									PollDetailsFragment.this, poll_id));
							activity.getActivityAsyncTask().execute(answer);
						}
					});
			// Uses the item already fetched above instead of a second lookup.
			updateView(pollDetailsItemUID);
			mOnCreateViewFinished = true;
		}

		return rootView;
	}

	/**
	 * Uses obj only if it is a PollDetailsItemUID, else fetches by mPollId. Example:
	 * POLLS_I_POSTED with status POLL_STATUS_PROGRESS gives AwaitingAnswer; a type other than
	 * POLLS_I_POSTED or POLLS_I_ANSWERED with NumOfZero null gives AnswerRequest; a finished own
	 * poll, POLLS_I_ANSWERED, or non-null NumOfZero gives FinalResults.
	 */
	public void updateView(Object obj) {
		PollDetailsItemUID pollDetailsItemUID;
		if ((null != obj) && (obj instanceof PollDetailsItemUID)) {
			pollDetailsItemUID = (PollDetailsItemUID) obj;
		} else {
			pollDetailsItemUID = mPollsDataManager
					.getPollDetailsItemUID(mPollId);
		}

		if ((mType == PollListDataType.POLLS_I_POSTED)
				&& (pollDetailsItemUID.status == PollStatusType.POLL_STATUS_PROGRESS)) {
			// My own poll, still in progress.
			this.setAwaitingAnswerViewMode();
		} else if (((mType != PollListDataType.POLLS_I_POSTED) && (mType != PollListDataType.POLLS_I_ANSWERED))
				&& (pollDetailsItemUID.NumOfZero == null)) {
			// Not my post, but also not results. I need to cast my
			// answer still.
			this.setAnswerRequestViewMode();
		} else {
			// Everything else: show the final results.
			this.setFinalResultsViewMode();
		}
	}

	/**
	 * Data is refreshed on every call, but visibility changes only when the mode differs; the
	 * animation itself is started by startAnimation, not here.
	 */
	public void setAwaitingAnswerViewMode() {
		this.mAwaitingAnswerView.setData(mPollsDataManager
				.getPollDBD(mPollId));
		if (mViewMode != ViewMode.AwaitingAnswer) {
			mViewMode = ViewMode.AwaitingAnswer;

			this.mAwaitingAnswerView.getView().setVisibility(View.VISIBLE);
			this.mFinalResultsView.getView().setVisibility(View.GONE);
			this.mAnswerRequestView.getView().setVisibility(View.GONE);
			
		}
	}

	public void setFinalResultsViewMode() {
		this.mFinalResultsView.setData(mPollsDataManager
				.getPollDBD(this.mPollId));
		if (mViewMode != ViewMode.FinalResults) {
			mViewMode = ViewMode.FinalResults;

			this.mFinalResultsView.getView().setVisibility(View.VISIBLE);
			this.mAnswerRequestView.getView().setVisibility(View.GONE);
			this.mAwaitingAnswerView.getView().setVisibility(View.GONE);
			// Leaving AwaitingAnswer also stops its animation.
			this.mAwaitingAnswerView.stopAnimation();
		}
	}

	public void setAnswerRequestViewMode() {
		this.mAnswerRequestView.setData(mPollsDataManager
				.getPollDBD(this.mPollId));
		if (mViewMode != ViewMode.AnswerRequest) {
			mViewMode = ViewMode.AnswerRequest;
			this.mFinalResultsView.getView().setVisibility(View.GONE);
			this.mAnswerRequestView.getView().setVisibility(View.VISIBLE);
			this.mAwaitingAnswerView.getView().setVisibility(View.GONE);
			this.mAwaitingAnswerView.stopAnimation();
		}
	}

	@Override
	public void onPause() {
		// Only AwaitingAnswer has an animation to stop.
		switch (mViewMode) {
		case AwaitingAnswer:
			mAwaitingAnswerView.stopAnimation();
			break;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// On resume the animation restarts only if this fragment is the one the user sees.
		if (getUserVisibleHint()) {
			startAnimation();
		}
		super.onResume();
	}

	@Override
	public void setUserVisibleHint(final boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			startAnimation();
		}
	}

	/**
	 * Stops first so an animation is never started on top of a running one, then restarts it only
	 * in AwaitingAnswer mode.
	 */
	private void startAnimation() {
		if (mOnCreateViewFinished) {
			mAwaitingAnswerView.stopAnimation();
			switch (mViewMode) {
			case AwaitingAnswer:
				mAwaitingAnswerView.startAnimation();
				break;
			}
		}
	}
}
