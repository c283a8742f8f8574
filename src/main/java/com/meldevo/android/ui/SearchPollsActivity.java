/*
 * Shows paged search results for polls that match a search string passed in the launching Intent.
 * onCreate reads the string and a list type, picks one of two adapters, adds a "show more" footer
 * and requests page 1. search() asks PollsDataManager for a page, and its callback merges the
 * returned IDs into mPollIDsList, reports errors and decides whether more pages may exist. A
 * scroll listener moves to the next page near the end of the list. The adapters, the callback and
 * the scroll listener share mPollIDsList, mCurrentSearchPage and mListShowMoreState.
 */
package com.meldevo.android.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.adapters.PublicPollsListAdapter;
import com.meldevo.android.adapters.SearchMyPollsListAdapter;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.PollsResultProcessor;
import com.meldevo.android.asyncTasks.SendAnswerAsyncTask;
import com.meldevo.android.asyncTasks.ShareResultsAsyncTask;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollsListRowUID;
import com.meldevo.android.utils.AppWebHelper;

import java.util.ArrayList;

public class SearchPollsActivity extends AppActivity implements ViewUpdater {

	/**
	 * Shared singleton that runs the searches and holds the per-poll data the adapters look up by
	 * ID.
	 */
	private PollsDataManager mPollsDataManager = PollsDataManager.getInstance();
    
    private String mSearchStr;
    private PollListDataType mType;
    /**
     * Poll IDs in display order; row positions map to IDs through this list, the first page
     * replaces it and later pages append to it.
     */
    protected PollIDsList mPollIDsList;
    private ListView mListView;
    private View mShowMoreTextView;
    private View mShowMoreProgressBar;
    /**
     * 1-based page number sent with each request; multiplied by NUM_OF_POLLS_TO_SEARCH to tell
     * whether the last page came back full.
     */
    private int mCurrentSearchPage;
    /**
     * LOADING while a request is running, ENABLED when another page may exist, DISABLED otherwise;
     * the scroll listener only loads more in ENABLED.
     */
    protected ListShowMoreState mListShowMoreState;
    private BaseAdapter mPollsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_group);
        
        mSearchStr =
            getIntent().getStringExtra(SearchPollsActivity.class.getName());
        // Without a search string there is nothing to show, so the activity closes before any view
        // is set up.
        if (mSearchStr == null) {
        	finish();
        	return;
        }
        
        mListView = (ListView)findViewById(R.id.list_view);
        
        // A missing type extra falls back to MOST_RECENT_COMMUNITY_POLLS; the ordinal is mapped
        // back through values().
        int typeInt =
            getIntent().getIntExtra(
                    PollListDataType.class.getName(),
                    PollListDataType.MOST_RECENT_COMMUNITY_POLLS.ordinal());
        mType = PollListDataType.values()[typeInt];
        mPollIDsList = new PollIDsList(mType);

        // The footer is added before setAdapter, which older ListView versions require, and before
        // search(), which uses the footer views.
        setupAdapter();
        setupFooter();
        mListView.setAdapter(mPollsAdapter);
        mCurrentSearchPage = 1;
        setupTitle();

    	search();	// Start with the first search page.

    }
    
    /**
     * Both adapters read rows through callbacks that use the mPollIDsList field, so when
     * processPolls replaces the list the adapter sees it without being rebuilt.
     */
    private void setupAdapter() {
		if (mType == PollListDataType.POLLS_I_POSTED) {
			SearchMyPollsListAdapter pollsAdapter =
			new SearchMyPollsListAdapter(this, new SearchMyPollsListAdapter.SearchPollsListRowsViewer() {
						@Override
						public Object getPollsListRowUID(int position) {
						    // A row position becomes a poll ID through the current list, then a
						    // row UID for this list type.
						    int poll_id = mPollIDsList.get(position);
							PollsListRowUID pollsListRowUID =
							mPollsDataManager.getPollsListRowUID(poll_id, mType);
							return pollsListRowUID;
						}
						@Override
						public int getCount() { return mPollIDsList.size(); }
			        });
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	                startPollDetailsActivity(position);
	            }
	        });
	        mPollsAdapter = pollsAdapter;
		}
		else {
			PublicPollsListAdapter pollsAdapter =
				new PublicPollsListAdapter(this, new PublicPollsListAdapter.PublicPollsListRowsViewer() {
		    		@Override
		    		public int getCount() {
		    			return mPollIDsList.size();
		    		}
		    		@Override
		    		public PollDBD getPollData(int position) {
		    		    int poll_id = mPollIDsList.get(position);
		    			return mPollsDataManager.getPollDBD(poll_id);
		    		}
		        });
		    pollsAdapter.setListener(new PublicPollsListAdapter.Listener() {
		        @Override       
		        public void submitAnswer(int pollId, GlobalData.AnswerType answer) {
		            // The progress dialog stays up until it is hidden, as updateView does.
		            getProgressDialog().show();
		            setActivityAsyncTask(
		                new SendAnswerAsyncTask(SearchPollsActivity.this, SearchPollsActivity.this, pollId));
		            getActivityAsyncTask().execute(answer);
		            // A reported poll leaves the list at once; the Integer cast makes remove()
		            // drop that ID value rather than the element at index pollId.
		            if (answer == GlobalData.AnswerType.REPORT) {
	                    mPollIDsList.getPollsList().remove((Integer)pollId);
	                    mPollsAdapter.notifyDataSetChanged();
		            }
		        }        
		        @Override
		        public void toggleFavorite(int pollId) {
		        	mPollsDataManager.toggleFavorite(pollId);
		        	mPollsDataManager.submitFavoritesInBackground();
		        	// Hides any progress dialog and redraws rows so the new favorite state shows.
		        	updateView(null);
		        }
		        @Override
		        public void sharePoll(int pollId) {
		        	setActivityAsyncTask(new ShareResultsAsyncTask(SearchPollsActivity.this, pollId, mType));
		        	getActivityAsyncTask().execute();
		        }
				@Override
				public void showDetails(int position) {
	                startPollDetailsActivity(position);
				}
		    });
		    mPollsAdapter = pollsAdapter;
		}
	}

    /**
     * Passes the position, the type ordinal, the whole ID list and the current title so the
     * details screen works on the same results; onActivityResult redraws the rows afterwards.
     */
    protected void startPollDetailsActivity(int position) {
    	Intent intent = new Intent(getActivity(), PollDetailsActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("type", mType.ordinal());
        intent.putExtra("PollIDsList", mPollIDsList);
        intent.putExtra("title", getActionBar().getTitle());
        startActivityForResult(intent, GlobalData.POLL_DETAILS_ACTIVITY);
    }
    
    private void setupTitle() {
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        // For a search of cats the title is the results_for text followed by "cats" in quotes.
        actionBar.setTitle(new StringBuilder(getString(R.string.results_for))
            .append(" \"").append(mSearchStr).append("\"").toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The up arrow goes through finish(), so it gets the slide-out animation.
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    
    /**
     * Setting LOADING stops the scroll listener from starting a second request while this one is
     * running.
     */
    private void search() {
        mListShowMoreState = ListShowMoreState.LOADING;
        
        mShowMoreProgressBar.setVisibility(View.VISIBLE);
        mShowMoreTextView.setVisibility(View.INVISIBLE);

    	mPollsDataManager.searchPolls(
            new PollsResultProcessor() {
                // No work is done off the UI thread; all merging happens in processPolls.
                @Override
                public void processPollsInBackground(
                        AppWebHelper.JSONObjectResult result,
                        ArrayList<PollIDsList> resultPollsLists) {
                }
                
                @Override
                public void processPolls(AppWebHelper.JSONObjectResult result, ArrayList<PollIDsList> pollIDsLists) {
                    // Only the first returned list is used. The first page replaces the empty
                    // list, and later pages append to it, here on the UI thread that the adapter
                    // reads the list on.
                    if (pollIDsLists != null
                            && pollIDsLists.size() != 0) {
                        if (mPollIDsList.isEmpty()) {
                            mPollIDsList = pollIDsLists.get(0);
                        }
                        else {
                            mPollIDsList.getPollsList().addAll(
                                pollIDsLists.get(0).getPollsList());
                        }
                    }                 
                    // The list is merged before this check, so the IDs are kept even if the
                    // activity is finishing.
                    AppActivity appActivity = getActivity();
                	if (appActivity == null || appActivity.isFinishing())
                		return;

                	getProgressDialog().hide();
                	
                	// A null result or any error code shows the error's own message, or a generic
                	// connection error, then resets the footer from the current size.
                	if (result == null || result.ErrorCode != ErrorID.None) {
	                    AlertDialog dialog = appActivity.getAlertDialog();
	    				if (result != null && result.ErrorMessage != null) {
	    					dialog.setMessage(result.ErrorMessage);
	    				}
	    				else {
	    					dialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
	    				}
	    				dialog.show();
	    				updateHeaderAndFooterState(mPollIDsList.size());
	                    
	                    return;
                	}
                	
                    // An empty or null response leaves the list as it was and only updates the
                    // footer.
                    if (pollIDsLists == null || pollIDsLists.size() == 0) {
                        updateHeaderAndFooterState(mPollIDsList.size());
                        return;
                    }

                    // If NUM_OF_POLLS_TO_SEARCH were 20, page 2 with 35 IDs gives 35 < 40, so
                    // there is no more; exactly 40 leaves "show more" enabled.
                    if (mPollIDsList.size()
                            < mCurrentSearchPage * PollsDataManager.NUM_OF_POLLS_TO_SEARCH) {
                        mListShowMoreState = ListShowMoreState.DISABLED;
                        mShowMoreTextView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        mListShowMoreState = ListShowMoreState.ENABLED;
                        mShowMoreTextView.setVisibility(View.VISIBLE);
                    }
                    mPollsAdapter.notifyDataSetChanged();
                    
                    updateHeaderAndFooterState(mPollIDsList.size());
                }
            },
            mType,
            mCurrentSearchPage,
            PollsDataManager.NUM_OF_POLLS_TO_SEARCH,
            mSearchStr);
    }
    
    /**
     * Inflated with no parent and added as a ListView footer; the progress bar starts hidden.
     */
    protected void setupFooter() {
	    View footerView = getLayoutInflater()
	        .inflate(R.layout.footer_show_more, null);
	    
	    mShowMoreProgressBar = footerView.findViewById(R.id.progressBar);
	    mShowMoreProgressBar.setVisibility(View.INVISIBLE);
	    mShowMoreTextView = footerView.findViewById(R.id.showMoreTextView);
	    
	    mListView.addFooterView(footerView);
	    mListView.setFooterDividersEnabled(false);
	    
	    if (mPollIDsList.size() 
	            < mCurrentSearchPage * PollsDataManager.NUM_OF_POLLS_TO_SEARCH) {
	        mListShowMoreState = ListShowMoreState.DISABLED;
	        mShowMoreTextView.setVisibility(View.INVISIBLE);
	    }
	    
	    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        // The minimum amount of items to have below your current scroll position
	        // before loading more.
	        private int visibleThreshold = 5;
	        
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	        }
	        
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Any state but ENABLED returns here, which also blocks repeat requests while
	            // LOADING.
	            if (mListShowMoreState != ListShowMoreState.ENABLED)
	                return;
	            
	            // Loads when at most visibleThreshold items lie below the visible window: total
	            // 25, visible 8, first 12 gives 17 <= 17, so the next page is requested.
	            if (totalItemCount - visibleItemCount
	                    <= visibleThreshold + firstVisibleItem
	                    && mShowMoreTextView.getVisibility() == View.VISIBLE) {
	                ++mCurrentSearchPage;
	                search();
	            }
	        }
	    });
	}
    
    /**
     * Hides the spinner and sets ENABLED or DISABLED from mPollIDsList.size() against page times
     * page size, then redraws the list.
     */
    public void updateHeaderAndFooterState(int pollIDsListNewSize) {
        mShowMoreProgressBar.setVisibility(View.INVISIBLE);
        if (mPollIDsList.size()
                >= mCurrentSearchPage * PollsDataManager.NUM_OF_POLLS_TO_SEARCH) {
            mListShowMoreState = ListShowMoreState.ENABLED;
            mShowMoreTextView.setVisibility(View.VISIBLE);
        }
        else {
            mListShowMoreState = ListShowMoreState.DISABLED;
            mShowMoreTextView.setVisibility(View.INVISIBLE);  // No more items. Don't waste space on the list view unnecessarily.
        }
        mPollsAdapter.notifyDataSetChanged();
    }

    /**
     * Every exit slides out, including the early finish when there is no search string.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    @Override
    public void updateView(Object data) {
    	getProgressDialog().hide();
    	mPollsAdapter.notifyDataSetChanged();
    }
    
    /**
     * Rows are redrawn on any return, whatever the request or result code.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    	mPollsAdapter.notifyDataSetChanged();
    }
    
}
