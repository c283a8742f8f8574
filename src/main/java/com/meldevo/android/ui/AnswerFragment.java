/*
 * Shows one of three community poll lists, chosen by tab, with pull-to-refresh and a "show more"
 * footer that pages in further polls. The list holds only poll ids in a PollIDsList, and the
 * adapter asks this fragment for the row count and for each row's poll data through getCount and
 * getPollData. updatePolls requests a list of a given size from PollsDataManager, and its
 * UI-thread callback swaps in the returned ids and calls updateHeaderAndFooterState, which sets
 * the footer state and redraws. initView runs from onCreateView before onViewCreated, which relies
 * on mListView for pull-to-refresh; the bound all-polls service pushes changes through updateView.
 */
package com.meldevo.android.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.adapters.PublicPollsListAdapter;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.PollsResultProcessor;
import com.meldevo.android.app.ServicesConnectionHandler;
import com.meldevo.android.asyncTasks.SendAnswerAsyncTask;
import com.meldevo.android.asyncTasks.ShareResultsAsyncTask;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.layout.LayoutUtils;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AnswerFragment extends AppFragment implements PublicPollsListAdapter.PublicPollsListRowsViewer, ViewUpdater {

	private final String TAG = getClass().getName();
	private ListView mListView;
	/**
	 * Ids of the polls shown, in display order, for the selected tab; it is replaced as a whole on
	 * a tab change or when a fetch returns, and its size drives paging.
	 */
	private PollIDsList mPollIDsList;
	private PollListDataType mType;
	protected PollsDataManager mPollsDataManager = PollsDataManager.getInstance();
	private ServicesConnectionHandler mServicesConnectionHandler;
	private PublicPollsListAdapter mPollsAdapter;
	private PullToRefreshLayout mPullToRefreshLayout;	
	private TextView mNumOfCredits;
	private ViewTabsTitleAdapter mViewTabsTitleAdapter;
	/**
	 * Only ENABLED lets a scroll or a footer tap start a fetch; LOADING, set while a full-page
	 * list is fetching, blocks repeats, and DISABLED marks the end of the list.
	 */
	private ListShowMoreState mListShowMoreState = ListShowMoreState.ENABLED;
	private View mShowMoreProgressBar;
	private View mShowMoreTextView;

	public AnswerFragment() {
	}

	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {	

		// Initialize the fragment's main view.
		View view = initView(inflater);

		// On connection, this fragment is registered as a listener of the all-polls service, and
		// on disconnect it is removed; the user-polls callbacks do nothing here.
		mServicesConnectionHandler = new ServicesConnectionHandler(getAppActivity())	{

			@Override
			protected void onUserPollsServiceConnectionEstablished() {

			}

			@Override
			protected void onUserPollsServiceConnectionDisconnected() {

			}

			@Override
			protected void onAllPollsServiceConnectionEstablished() {

				getAllPollsService().addListener(AnswerFragment.this);

				Log.d(AnswerFragment.this.TAG, "onUserPollsServiceConnectionEstablished() ");
				// The progress dialog is shown only when no polls are held yet; updateView hides
				// it.
				if (PollsDataManager.getInstance().isEmpty()) {

					AnswerFragment.this.getAppActivity().getProgressDialog().show();
				}				
			}

			@Override
			protected void onAllPollsServiceConnectionDisconnected() {
				getAllPollsService().remove(AnswerFragment.this);
			}
		};

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
		// The root must be a ViewGroup because pull-to-refresh inserts its layout into it; the
		// pullable child id is mListView.hashCode(), which matches the id initView assigned.
		ViewGroup viewGroup = (ViewGroup) view;

		// Create and add the PullToRefreshLayout to the ViewGroup
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

		// We can now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())
		.options(
				Options.create()
				.headerLayout(R.layout.pull_to_refresh_header)
				.build())
				.insertLayoutInto(viewGroup)
				.theseChildrenArePullable(mListView.hashCode(), R.id.fragment_ask_question_wrapper)
				.listener(new OnRefreshListener() {

					@Override
					public void onRefreshStarted(View view) {

						// A pull re-requests the current number of polls instead of adding a page,
						// so the list refreshes at its present length.
						updatePolls(mPollIDsList.size());
					}
				})
				.setup(mPullToRefreshLayout);

		// Binding starts the connection whose callback registers this fragment with the service.
		mServicesConnectionHandler.bindAllPollsUpdateService();

		// The credits label belongs to the action bar's custom view, not to this fragment's
		// layout, and updateView writes it.
		mNumOfCredits = (TextView) getActivity().getActionBar().getCustomView().findViewById(R.id.num_of_credits);
	}

	private View initView(LayoutInflater inflater) {

		View view = inflater.inflate(R.layout.fragment_answer, null);

		ViewGroup tabs_title_wrapper = (ViewGroup) view.findViewById(R.id.tabs_title_wrapper);

		LayoutUtils.setFont(tabs_title_wrapper, GlobalData.getInstance().mFontBold);

		mViewTabsTitleAdapter = new ViewTabsTitleAdapter(tabs_title_wrapper);

		mViewTabsTitleAdapter.setListener(new ViewTabsTitleAdapter.Listener() {

			@Override
			public void onTabSelected(int position) {

				// Positions 0, 1 and 2 map to recent, most answered and likes; any other position
				// keeps the previous mType but still reloads its list.
				switch (position) {

				case 0:
					mType = PollListDataType.MOST_RECENT_COMMUNITY_POLLS;
					break;

				case 1:
					mType = PollListDataType.MOST_ANSWERED_COMMUNITY_POLLS;
					break;

				case 2:
					mType = PollListDataType.USER_LIKES;
					break;
				default:
					break;
				}

				// A fresh list for the type is filled from local storage, and the previous tab's
				// list is dropped.
				mPollIDsList = new PollIDsList(mType);
				mPollIDsList.load();

				if (mPollsAdapter != null) {

					// The footer's paging state follows the new tab's list; this also redraws the rows.
					updateHeaderAndFooterState(mPollIDsList.size());
					mListView.setSelectionAfterHeaderView();
				}
			}
		});

		// Runs before mPollsAdapter exists, so the tab listener skips its footer update. setupFooter
		// below reads mPollIDsList.size(), so a list must be in place by then.
		selectTab(0);

		// The ListView is built in code and added to this wrapper after its footer and adapter are
		// set.
		RelativeLayout listWrapperView = (RelativeLayout) view.findViewById(R.id.list_wrapper);

		mListView = new ListView(listWrapperView.getContext());
		// The view id is its own hash code, so onViewCreated can name this list as the pullable
		// child.
		mListView.setId(mListView.hashCode());
		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setPadding(15, 0, 15, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		mListView.setLayoutParams(params);
		mListView.setCacheColorHint(Color.TRANSPARENT);
		mListView.setFooterDividersEnabled(false);
		LayoutUtils.setFont(mListView, GlobalData.getInstance().mFontRegular);
		// The footer is added before setAdapter, which older Android versions require for
		// addFooterView.
		setupFooter(inflater);
		mPollsAdapter = new PublicPollsListAdapter(this.getActivity(), this);
		mPollsAdapter.setListener(new PublicPollsListAdapter.Listener() {

			@Override
			public void submitAnswer(int pollId, GlobalData.AnswerType answer) {

				AppActivity activity = getAppActivity();
				activity.getProgressDialog().show();
				// The answer is sent by an async task owned by the activity, with this fragment as
				// the view that task updates.
				activity.setActivityAsyncTask(new SendAnswerAsyncTask(getAppActivity(), AnswerFragment.this, pollId));
				activity.getActivityAsyncTask().execute(answer);

				if (answer == GlobalData.AnswerType.REPORT) {

					// Integer.valueOf selects remove(Object), so the poll id itself is removed
					// rather than the element at index pollId.
					mPollIDsList.getPollsList().remove(Integer.valueOf(pollId));
					// Saved, so that updateView's reload after the server's reply keeps it out.
					mPollIDsList.save();
					mPollsAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void toggleFavorite(int pollId) {

				mPollsDataManager.toggleFavorite(pollId);
				mPollsDataManager.submitFavoritesInBackground();
				// updateView redraws the rows, and it reloads the stored list when the user is
				// near the top.
				updateView(null);
			}

			@Override
			public void sharePoll(int pollId) {

				setAsyncTask(new ShareResultsAsyncTask(getAppActivity(), pollId, mType));
				getAsyncTask().execute();
			}

			@Override
			public void showDetails(int position) {

				startPollDetailsActivity(position);				
			}

		});
		mListView.setAdapter(mPollsAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int visibleThreshold = 5;

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Paging starts when the last visible row is within 5 rows of the end; with 30
				// items, 8 visible and the first visible at 17, 30-8=22 ≤ 5+17=22, so a fetch
				// begins, and totalItemCount includes the footer.
				if(mListShowMoreState == ListShowMoreState.ENABLED && (totalItemCount - visibleItemCount) <= (visibleThreshold + firstVisibleItem)) {

					// Asks for one page more than the current list.
					int pollIDsListNewSize = mPollIDsList.size() + PollsDataManager.NUM_OF_POLLS_TO_LOAD;
					updatePolls(pollIDsListNewSize);
				}
			}
		});       
		listWrapperView.addView(mListView);
		
		LayoutUtils.setFont(view, GlobalData.getInstance().mFontRegular);
		
		return view;
	}

	public void selectTab(int position) {

		if (mViewTabsTitleAdapter != null) {
			mViewTabsTitleAdapter.selectTab(position);
		}
	}

	/**
	 * The position, the type ordinal and the whole id list are passed so the details screen shows
	 * the same polls; nothing starts when the list is empty.
	 */
	public void startPollDetailsActivity(int position) {

		if (mPollIDsList == null || mPollIDsList.isEmpty()) 
			return;

		Intent intent = new Intent(getActivity(), PollDetailsActivity.class);

		intent.putExtra("position", position);
		intent.putExtra("type", mType.ordinal());
		intent.putExtra("PollIDsList", mPollIDsList);

		// For any other type the title stays empty.
		String title = "";
		switch (mType) {

		case MOST_RECENT_COMMUNITY_POLLS:
			title = getString(R.string.recent_details_title);
			break;
		case MOST_ANSWERED_COMMUNITY_POLLS:
			title = getString(R.string.popular_details_title);				
			break;
		case USER_LIKES:
			title = getString(R.string.mylikes_details_title);
			break;
		default:
			break;
		}

		intent.putExtra("title", title);
		startActivityForResult(intent, GlobalData.POLL_DETAILS_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {

		case GlobalData.POLL_DETAILS_ACTIVITY: {

			// On return from details the rows are redrawn from PollsDataManager.
			mPollsAdapter.notifyDataSetChanged();
		}
		break;
		}
	}
	
	private void updatePolls(final int pollIDsListNewSize) {

		// The loading spinner appears only when the list is at least a page long; shorter lists
		// already have the footer disabled.
		if(mPollIDsList.size() >= PollsDataManager.NUM_OF_POLLS_TO_LOAD) {
			
			mListShowMoreState = ListShowMoreState.LOADING;
			mShowMoreProgressBar.setVisibility(View.VISIBLE);
			mShowMoreTextView.setVisibility(View.INVISIBLE);
		}
		
		// A one-element type list is built, and the callback reads it back to detect a tab change.
		ArrayList<PollListDataType> pollTypes = new ArrayList<>(1);
		pollTypes.add(mType);
		// The group is captured before the request, so a reply arriving after the active group
		// changed is not swapped in.
		final int group_id = GroupsManager.getInstance().getActiveGroupId();
		mPollsDataManager.getPolls(new PollsResultProcessor() {

			@Override
			public void processPollsInBackground(AppWebHelper.JSONObjectResult jsonWrapper,
					ArrayList<PollIDsList> polls) {
			}

			@Override
			public void processPolls(AppWebHelper.JSONObjectResult jsonWrapper,
					ArrayList<PollIDsList> polls) {

				// The list is swapped here on the UI thread, where the adapter is told of it. A reply
				// for a tab the user has left is dropped; the switch set the footer for the new tab.
				if (pollTypes.get(0) != mType) {
					return;
				}
				// A null or empty result, or a changed group, keeps the current list, but the
				// footer state is still updated below.
				if (polls != null && polls.size() != 0 && group_id == GroupsManager.getInstance().getActiveGroupId())  {

					mPollIDsList = polls.get(0);
				}
				// If the list has fewer ids than were requested, this disables further paging.
				updateHeaderAndFooterState(pollIDsListNewSize);
			}
		}, pollIDsListNewSize, pollTypes);
	}
	
	protected void setupFooter(LayoutInflater inflater) {

		View footerView = inflater.inflate(R.layout.footer_show_more, null);
		mShowMoreProgressBar = footerView.findViewById(R.id.progressBar);
		mShowMoreProgressBar.setVisibility(View.INVISIBLE);    
		mShowMoreTextView = footerView.findViewById(R.id.showMoreTextView);
		footerView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (AnswerFragment.this.mListShowMoreState == ListShowMoreState.ENABLED) {

					int pollIDsListNewSize = mPollIDsList.size() + PollsDataManager.NUM_OF_POLLS_TO_LOAD;
					AnswerFragment.this.updatePolls(pollIDsListNewSize);
				}
			}
		});    
		mListView.addFooterView(footerView);
		// When the initial list is shorter than one page, paging is disabled and the footer text
		// is hidden from the start.
		if(AnswerFragment.this.mPollIDsList.size() < PollsDataManager.NUM_OF_POLLS_TO_LOAD) {
			mListShowMoreState = ListShowMoreState.DISABLED;
			mShowMoreTextView.setVisibility(View.INVISIBLE);
			Log.d(TAG, "End of list. mPollIDsList.size() = " + mPollIDsList.size() + ", NUM_OF_POLLS_TO_LOAD = " + PollsDataManager.NUM_OF_POLLS_TO_LOAD);
		}	
	}

	@Override
	public int getCount() {

		// This is the number of poll rows, not counting the footer.
		return mPollIDsList.size();
	}

	@Override
	public PollDBD getPollData(int index) {

		final int poll_id = mPollIDsList.get(index);
		PollDBD pollDBD = mPollsDataManager.getPollDBD(poll_id);
		
		// A missing poll means the id list and the poll store disagree: the cache is cleared, an
		// update is scheduled if the service is bound, and the activity is finished, while null is
		// still returned to the adapter.
		if (pollDBD == null) {
				
			Log.e(TAG, "DATA INCONSISTANT: poll not found in local db. \npoll_id = mPollIDsList.get(" + index + ") = " + poll_id);

			PollsDataManager.getInstance().clear();
			AppActivity appActivity = getAppActivity();
			if (appActivity != null) {
				
				AllPollsUpdateService allPollsService = mServicesConnectionHandler.getAllPollsService();
				if (allPollsService != null) {
					
					allPollsService.scheduleDataUpdate();
				}
				appActivity.finish();

			}
		}
	
		return pollDBD;
	}

	public void updateHeaderAndFooterState(int pollIDsListNewSize) {

		mShowMoreProgressBar.setVisibility(View.INVISIBLE);
		// Paging stays on only if the list holds a full page, holds at least as many ids as
		// requested, and the request is below MAX_POLLS_TO_LOAD; for a page of N, asking for 2N
		// and getting 2N keeps it on, while getting fewer turns it off.
		if(mPollIDsList.size() >= PollsDataManager.NUM_OF_POLLS_TO_LOAD && mPollIDsList.size() >= pollIDsListNewSize && pollIDsListNewSize < PollsDataManager.MAX_POLLS_TO_LOAD ) {

			mListShowMoreState = ListShowMoreState.ENABLED;
			mShowMoreTextView.setVisibility(View.VISIBLE);
		}
		else {

			mListShowMoreState = ListShowMoreState.DISABLED;
			mShowMoreTextView.setVisibility(View.INVISIBLE);
		}

		mPollsAdapter.notifyDataSetChanged();
		// Ends any pull-to-refresh animation in progress.
		mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void updateView(Object data) {

		// Nothing is done once the activity is finishing.
		if(!getAppActivity().isFinishing()) {

			getAppActivity().getProgressDialog().hide();
			// The stored list is reloaded only while the last visible row is within the first
			// page; further down, the in-memory paged list is kept as it is.
			if (mListView.getLastVisiblePosition() < PollsDataManager.NUM_OF_POLLS_TO_LOAD) {

				mPollIDsList.load();
			}
			mPollsAdapter.notifyDataSetChanged();
			mNumOfCredits.setText("" + GroupsManager.getInstance().getUserCredits());
		}
	}

	public void setRefreshComplete() {
		
		// The layout exists only after onViewCreated, so earlier calls are ignored.
		if (mPullToRefreshLayout != null) {
			
			mPullToRefreshLayout.setRefreshComplete();
		}
		
	}
	
	@Override
	public void onDestroyView() {
		
		// The service connection is released before the view is torn down.
		mServicesConnectionHandler.onDestroy();
		
		super.onDestroyView();
	}

	@Override
	public void moveListUp() {

		// Scrolls to the first row.
		mListView.setSelection(0);		
	}
}
