/*
 * Shows the polls the user has posted in a ListView, with a header row holding a form for asking a
 * new question and a footer row offering "show more". The ids of the listed polls live in
 * mPollIDsList, which is loaded from local storage or replaced by PollsDataManager.getPolls
 * results. The adapter reads rows back through the MyPollsListRowsViewer callbacks. Scrolling near
 * the end, footer clicks and pull-to-refresh all go through updatePolls, which marks loading until
 * updateHeaderAndFooterState enables or disables "show more". Service connections register this
 * fragment as a listener, and updateView reloads the ids when updates arrive. onCreateView must
 * run before onViewCreated, since the latter uses mListView, mPollIDsList and the connection
 * handler.
 */
package com.meldevo.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.adapters.MyPollsListAdapter;
import com.meldevo.android.app.AllPollsUpdateService;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.app.PollsDataManager;
import com.meldevo.android.app.PollsResultProcessor;
import com.meldevo.android.app.ServicesConnectionHandler;
import com.meldevo.android.asyncTasks.AskQuestionAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.persistence.FilterData;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;
import com.meldevo.android.persistence.PollsListRowUID;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.layout.LayoutUtils;
import com.dortevex.android.utilslib.BitmapUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AskFragment extends AppFragment
					     implements MyPollsListAdapter.MyPollsListRowsViewer, ViewUpdater {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	private final String TAG= getClass().getName();
	/**
	 * Created in onCreateView. Its connection callbacks add this fragment as a listener on each
	 * update service when connected and remove it when disconnected. Until binding completes its
	 * service getters can return null, which later code checks.
	 */
	private ServicesConnectionHandler mServicesConnectionHandler;
	private ListView mListView;
	private MyPollsListAdapter mPollsAdapter;
	private View mShowMoreTextView;
	private PullToRefreshLayout mPullToRefreshLayout;
	private View mShowMoreProgressBar;
	/**
	 * Never reassigned here. It is the single poll type requested in updatePolls and is passed as
	 * an ordinal extra to the details screen.
	 */
	private PollListDataType mType = PollListDataType.POLLS_I_POSTED;
	/**
	 * ENABLED lets scrolling and footer clicks request more polls, LOADING is set by updatePolls
	 * to block repeat requests, and DISABLED means no further page is expected.
	 */
	private ListShowMoreState mListShowMoreState= ListShowMoreState.ENABLED; 
	/**
	 * Poll ids in display order. It is reloaded in place by load() or swapped for the first list a
	 * fetch returns.
	 */
	private PollIDsList mPollIDsList;
	protected PollsDataManager mPollsDataManager= PollsDataManager.getInstance();
	private ViewAskQuestion mAskQuestionView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	
		mServicesConnectionHandler= new ServicesConnectionHandler(this.getAppActivity()) {
										
			@Override
			protected void onUserPollsServiceConnectionEstablished() {
												
				getUserPollsService().addListener(AskFragment.this);
				Log.d(AskFragment.this.TAG, "onUserPollsServiceConnectionEstablished() ");
				// The spinner appears only when no polls are cached, so a first launch waits until
				// updateView hides it.
				if (PollsDataManager.getInstance().isEmpty())
					AskFragment.this.getAppActivity().getProgressDialog().show();
			}
								
			@Override
			protected void onUserPollsServiceConnectionDisconnected() {

				getUserPollsService().remove(AskFragment.this);
			}
			
			@Override
			protected void onAllPollsServiceConnectionEstablished() {
								
				getAllPollsService().addListener(AskFragment.this);
				Log.d(AskFragment.this.TAG, "onUserPollsServiceConnectionEstablished() ");
				if (PollsDataManager.getInstance().isEmpty())
					AskFragment.this.getAppActivity().getProgressDialog().show();
			}
								
			@Override
			protected void onAllPollsServiceConnectionDisconnected() {
			
				getAllPollsService().remove(AskFragment.this);	
			}
		};
		
		// Loaded before initView because setupFooter reads its size to decide whether "show more"
		// starts disabled.
		mPollIDsList= new PollIDsList(PollListDataType.POLLS_I_POSTED);
		mPollIDsList.load();

		

		View view= inflater.inflate(R.layout.fragment_ask, null);
		RelativeLayout relativeLayout= (RelativeLayout)view.findViewById(R.id.list_wrapper);
		initView(inflater, relativeLayout);
	    LayoutUtils.setFont(view, GlobalData.getInstance().mFontRegular);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	    ViewGroup viewGroup = (ViewGroup) view;
		// This layout is passed to setup below and wraps the view's children via insertLayoutInto.
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());
		
		ActionBarPullToRefresh.from(getActivity())
        .options(
            Options.create()
            .headerLayout(R.layout.pull_to_refresh_header)
            .build())
        // Here we mark the ListView and the question wrapper as pullable
        .insertLayoutInto(viewGroup)
        .theseChildrenArePullable(new int[]{mListView.hashCode(), R.id.fragment_ask_question_wrapper})
        
        .listener(new OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
            	// Refresh asks for the current count, re-fetching what is shown rather than a new
            	// page; with 20 ids it requests 20.
            	updatePolls(mPollIDsList.size());
            	
            }
        })
        .setup(mPullToRefreshLayout);
		
		// Binding waits until the views exist, because the connection callbacks and updateView
		// touch the progress dialog and the adapter.
		mServicesConnectionHandler.bindUserPollsUpdateService();
		mServicesConnectionHandler.bindAllPollsUpdateService();
		
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/////// list view and its adapter 
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////	
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	private void initView(LayoutInflater inflater, ViewGroup listWrapper) {
		
		// create views programatically
		mListView = new ListView(listWrapper.getContext());
		// The id is taken from hashCode so onViewCreated can pass the same number to the
		// pull-to-refresh setup.
		mListView.setId(mListView.hashCode());
		mListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mListView.setPadding(15, 0, 15, 0);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
      	mListView.setLayoutParams(params);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        mListView.setFooterDividersEnabled(false);
        mListView.setHeaderDividersEnabled(false);

        
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				
				// The header offset is removed first, then the adapter maps its row to a data position.
				int itemDataPosition= mPollsAdapter.getItemDataPosition(position - 1);
				startPollDetailsActivity(itemDataPosition);
			}
		});
		
		
		LayoutUtils.setFont(mListView, GlobalData.getInstance().mFontRegular);
        // setupFooter needs mListView and reads mPollIDsList, so both must already be set.
        setupFooter(inflater);

        mPollsAdapter= new MyPollsListAdapter(getActivity(), this);
		mListView.setAdapter(mPollsAdapter);
		
		
		
	    // Header holding the ask question form
		View headerView = inflater.inflate(R.layout.row_ask_question, null);
		LayoutUtils.setFont(headerView, GlobalData.getInstance().mFontRegular);
	    // The header takes list position 0, which is why the click handler subtracts 1.
	    mListView.addHeaderView(headerView);
	    
	    
	    
	    
	    
		mListView.setOnScrollListener
		( new AbsListView.OnScrollListener() {
	        
			// How many rows before the end a new page is requested.
			private int visibleThreshold= 5;
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// this condition will be true before getting to the end of the list. 
				// The second parameter determine how much before.
				if (mListShowMoreState == ListShowMoreState.ENABLED && 
					(totalItemCount - visibleItemCount) <= (firstVisibleItem+visibleThreshold)) {
					// Asks for one page beyond the ids already held.
					int pollIDsListNewSize= mPollIDsList.size() + PollsDataManager.NUM_OF_POLLS_TO_LOAD;
					updatePolls(pollIDsListNewSize);
				}
			}
		});
		

		// Wraps the inflated header so the form's fields and image can be read and cleared.
		mAskQuestionView= new ViewAskQuestion(headerView);
		mAskQuestionView.setListener(new AskQuestionViewListener());

			
		listWrapper.addView(mListView);
	}
	
	private class AskQuestionViewListener implements ViewAskQuestion.Listener {

		@Override
		public void questionImageOnClick() {
			// The dialog gets the shared question image file, the same file onCameraResult later
			// reads.
			DialogFactory.getInstance().createAddPhotoDialog(
											getAppActivity(), 
											mGlobalData.getQuestionImageFile()).show();
		}

		@Override
		public void sendPollOnClick() {
			
			AskQuestionAsyncTask.Data data= new AskQuestionAsyncTask.Data();
			data.question= mAskQuestionView.getQuestion();
			data.numOfPeople= mAskQuestionView.getNumOfPeople();
			
			// The image is attached only while it is shown in the form, so a leftover file from an
			// earlier question is not sent.
			if (mAskQuestionView.isImageVisible()) {
				data.imageFile= mGlobalData.getQuestionImageFile();
			}
			
			FilterData filterData= mAskQuestionView.getFilterData();
			
			// Gender holds the id of the chosen radio button. Men maps to "1" and women to "0",
			// and any other id leaves gender null.
			switch (filterData.Gender) {
			case R.id.men:
				data.gender= "1";
				break;
			case R.id.women:
				data.gender= "0";
				break;
			default:
				data.gender= null;
				break;
			}
			data.minAge= filterData.MinAge;
			data.maxAge= filterData.MaxAge;
			data.city= filterData.City;
			data.country= filterData.Country;
			
			// Start Async task and show progress bar until ready
			getAppActivity().getProgressDialog().show();
		    // The keyboard is hidden so the progress dialog is not covered.
		    getAppActivity().hideKeyboard();

			AskQuestionAsyncTask askQuestionAsyncTask = new AskQuestionAsyncTask(
					data, new MeldevoAsyncTask.Callback() {

						@Override
						public void onComplete(Object result, int error) {
							try {
								// -1 means no error
								if (error != ErrorID.None) {
									// On error the result is cast to a web result.
									// showErrorMessage falls back to a generic text when it is
									// null or has no message.
									showErrorMessage((AppWebHelper.JSONObjectResult) result);
								} else {
									// On success the form is cleared, the ids are reloaded from
									// storage and the rows are redrawn. The listener is added
									// again so later service updates reach updateView.
									mAskQuestionView.clearQuestionFromView();
									mPollIDsList.load();
									mPollsAdapter.notifyDataSetChanged();
									mServicesConnectionHandler.getUserPollsService().addListener(AskFragment.this);

								}
							}
							catch (Exception e) {
								e.printStackTrace();
							}
							// Runs after either branch, and after a caught exception too, so the
							// progress dialog never stays up.
							getAppActivity().getProgressDialog().dismiss();
						}

						private void showErrorMessage(AppWebHelper.JSONObjectResult webResult) {
							// No dialog is shown over an activity that is already finishing.
							if (!getActivity().isFinishing()) {
								AlertDialog dialog= getAppActivity().getAlertDialog();
								if (webResult != null && webResult.ErrorMessage != null) 					
									dialog.setMessage(webResult.ErrorMessage);
								else 
									dialog.setMessage(getActivity().getString(R.string.unspecified_connection_error));
								dialog.show();
							}
						}
			});
			askQuestionAsyncTask.execute();

		}
		
	}
	
	
	/**
	 * The position is a data position. Request code 10 is the one handled in onActivityResult.
	 */
	private void startPollDetailsActivity(int position) {
		Intent intent= new Intent(getActivity(), PollDetailsActivity.class);
		intent.putExtra("position", position);
		// The type travels as its ordinal, and the whole id list is sent, so the details screen
		// can move between polls.
		intent.putExtra("type", mType.ordinal());
		intent.putExtra("PollIDsList", mPollIDsList);
		intent.putExtra("title", getString(R.string.ask_details_title));
		startActivityForResult(intent, GlobalData.POLL_DETAILS_ACTIVITY);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The listener is added only when the user polls service is already bound. onPause removes
		// it, so updates arriving while paused do not touch the view.
		if (mServicesConnectionHandler.getUserPollsService() != null && 
			mType == PollListDataType.POLLS_I_POSTED)
			mServicesConnectionHandler.getUserPollsService().addListener(this);
		
		
		// The cast assumes the host is MainActivity. A URI it holds is taken here; when one is
		// present the form is cleared and the image becomes the question picture.
		MainActivity activity= (MainActivity) getAppActivity();
		Uri uri= activity.fetchSharedImageUri();
		if (uri != null) {
			mAskQuestionView.clearQuestionFromView();
			onPickImageResult(uri);
		}
	}
	
	@Override
	public void onPause() {
		if (mServicesConnectionHandler.getUserPollsService() != null)
			mServicesConnectionHandler.getUserPollsService().remove(this);
		
		super.onPause();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case GlobalData.POLL_DETAILS_ACTIVITY:
			// The details screen may have changed poll data, so the rows are redrawn on return.
			mPollsAdapter.notifyDataSetChanged();
			break;
		}
	}
	
    private void updatePolls(final int pollIDsListNewSize) {
    	// The footer spinner is used only when at least one full page is held. Smaller lists keep
    	// their current "show more" state during the fetch.
    	if (mPollIDsList.size() >= PollsDataManager.NUM_OF_POLLS_TO_LOAD) {
			mListShowMoreState= ListShowMoreState.LOADING;
			mShowMoreProgressBar.setVisibility(View.VISIBLE);
			mShowMoreTextView.setVisibility(View.INVISIBLE);
		}
    	
		// Fetch the polls of the current type
		ArrayList<PollListDataType> pollTypes= new ArrayList<PollListDataType>(1);
		pollTypes.add(mType);
		// Captured before the request so processPolls can drop a result if the user switched
		// groups while it was loading.
		final int groupId = GroupsManager.getInstance().getActiveGroupId();

		mPollsDataManager.getPolls(new PollsResultProcessor() {
			
			@Override
			public void processPollsInBackground(AppWebHelper.JSONObjectResult webResult, ArrayList<PollIDsList> pollsList) {
			}
			
			@Override
			public void processPolls(AppWebHelper.JSONObjectResult webResult, ArrayList<PollIDsList> pollsList) {
				// Only one type was requested, so only the first returned list is used. An empty
				// or null result keeps the old ids. The list is swapped here on the UI thread,
				// where the adapter is told of it.
				if (pollsList != null && pollsList.size() != 0) {
					if (groupId == GroupsManager.getInstance().getActiveGroupId()) {
						mPollIDsList= pollsList.get(0);
					}
				}
				// Called even for an empty result, so the footer spinner and the pull-to-refresh
				// indicator are always cleared.
				updateHeaderAndFooterState(pollIDsListNewSize);
			}
		}, pollIDsListNewSize, pollTypes);
    }
    
	
	protected void setupFooter(LayoutInflater inflater) {
		
	    // Adding the View Show More 
	    View footerView= inflater.inflate(R.layout.footer_show_more, null);
		mShowMoreProgressBar = footerView.findViewById(R.id.progressBar);
		// Hidden until updatePolls starts a load.
		mShowMoreProgressBar.setVisibility(View.INVISIBLE);
		mShowMoreTextView= footerView.findViewById(R.id.showMoreTextView);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored while a load is running or when "show more" is disabled.
				if (mListShowMoreState == ListShowMoreState.ENABLED) {
					int pollIDsListNewSize= mPollIDsList.size() + PollsDataManager.NUM_OF_POLLS_TO_LOAD;
					updatePolls(pollIDsListNewSize);
				}
			}
			
		});
		mListView.addFooterView(footerView);

		// Fewer ids than one page means nothing more to fetch. Example: with a page size of 10 and
		// 7 ids, "show more" starts disabled and its text hidden.
		if (mPollIDsList.size() < PollsDataManager.NUM_OF_POLLS_TO_LOAD) {
			mListShowMoreState = ListShowMoreState.DISABLED;
			mShowMoreTextView.setVisibility(View.INVISIBLE);
		}
		

	}	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////	
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/////// adapter methods implementations, interface MyPollsListRowsViewer 
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public int getCount() {
		// Counts data rows only; the header and footer are added by the ListView.
		return mPollIDsList.size();
	}
	
	
	@Override
	public PollsListRowUID getPollsListRowUID(int index) {
		int pollId= mPollIDsList.get(index);
		PollsListRowUID pollsListRowUID= mPollsDataManager.getPollsListRowUID(pollId, mType);
		// A listed id missing from local data clears all cached polls. If the service is bound, a
		// full update is scheduled, and the activity is finished. Null is still returned to the
		// adapter.
		if (pollsListRowUID == null) {
			Log.e(TAG, "DATA INCONSISTANT: poll not found in local db. \n" +
					"poll_id = mPollIDsList.get(" + index + ") = " +  pollId);
			
			PollsDataManager.getInstance().clear();
			// schedule a data update and finish the activity
			AppActivity appActivity= this.getAppActivity();
			if (appActivity != null) {
				AllPollsUpdateService allPollsService = mServicesConnectionHandler.getAllPollsService();
				if (allPollsService != null)
					allPollsService.scheduleDataUpdate();

				
				appActivity.finish();
			}
			
		}
		return pollsListRowUID;
	}
	
	
	/**
	 * Returns the index of the first poll whose status is not in progress, which assumes
	 * in-progress polls come first. Example: [progress, progress, done] gives 2. It gives the
	 * number of polls when all are in progress.
	 */
	@Override
	public int getNumOfActivePolls() {
		int size= mPollIDsList.size();
		for (int i=0; i<size; i++) {
			int id= mPollIDsList.get(i);
			PollDBD poll= mPollsDataManager.getPollDBD(id);
			if (poll != null && poll.status != PollStatusType.POLL_STATUS_PROGRESS.ordinal()) {
				return i;
			}
		}
		return size;
	}
	
	
	/**
	 * "Show more" is re-enabled only when at least a page is held, the fetch returned at least the
	 * size asked for, and that size is below MAX_POLLS_TO_LOAD. Example: asking for 40 and getting
	 * 35 means no further polls, so it is disabled. In that branch the text keeps its current
	 * visibility.
	 */
	public void updateHeaderAndFooterState(int pollIDsListNewSize) {
		mShowMoreProgressBar.setVisibility(View.INVISIBLE);
		
		if (mPollIDsList.size() >= PollsDataManager.NUM_OF_POLLS_TO_LOAD &&
			mPollIDsList.size() >= pollIDsListNewSize && 
			pollIDsListNewSize < PollsDataManager.MAX_POLLS_TO_LOAD) {
			mListShowMoreState= ListShowMoreState.ENABLED;
			mShowMoreTextView.setVisibility(View.VISIBLE);
} else {
			mListShowMoreState= ListShowMoreState.DISABLED;					
		}
		

		mPollsAdapter.notifyDataSetChanged();
		// Also ends a pull-to-refresh started from onViewCreated's listener.
		mPullToRefreshLayout.setRefreshComplete();
	}


	@Override
	public void updateView(Object updateData) {
		// Skipped while the activity is finishing. Otherwise it hides the spinner shown on
		// connection or by updatePollsList and reloads the ids from storage.
		if (!getAppActivity().isFinishing()) {
			getAppActivity().getProgressDialog().hide();
			mPollIDsList.load();
			mPollsAdapter.notifyDataSetChanged();
		}
	}


	
	public void onCameraResult() {
		// The photo is first copied to the public pictures album, then decoded from the question
		// file at the fixed width for the form.
		copyImageToLocalDir(mGlobalData.getQuestionImageFile());
		Bitmap bitmap = BitmapUtil.getFixedOrientationBitmap(getActivity(), 
				mGlobalData.getQuestionImageFile(), GlobalData.FIXED_IMAGE_WIDTH, 0);
		mAskQuestionView.setQuestionImage(bitmap);
    }
	
	public void onPickImageResult(Uri imageUri) {
		try {
			// The question image file is passed along with the picked URI. It is the file
			// sendPollOnClick attaches.
			Bitmap bitmap = BitmapUtil.getFixedOrientationBitmap(getActivity(), 
						imageUri, mGlobalData.getQuestionImageFile(), GlobalData.FIXED_IMAGE_WIDTH, 0);
			mAskQuestionView.setQuestionImage(bitmap);
		} catch (Throwable e) {
			getAppActivity().getAlertDialog().setMessage(getString(R.string.unable_to_create_picture));
			getAppActivity().getAlertDialog().show();
		}
	}
	
	private void copyImageToLocalDir(File imageFile) {
    	// Files go to Pictures/Meldevo and are named by the millisecond timestamp. A failed copy
    	// is only logged.
    	String albumName= Environment.DIRECTORY_PICTURES + File.separator + "Meldevo";
        File path= Environment.getExternalStoragePublicDirectory(albumName);
        if (!path.exists()) {
          // mkdirs can fail, so the check below decides whether to copy.
          path.mkdirs();
        }
            
    	if (path.exists()) {
            Date date = new Date();
            File storedImage = new File(
					Environment.getExternalStoragePublicDirectory(albumName) + 
                    File.separator + date.getTime() + ".jpg");
            try {
                FileUtils.copyFile(imageFile, storedImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	
	public void setRefreshComplete() {
		// Null until onViewCreated has run.
		if (mPullToRefreshLayout != null)
			mPullToRefreshLayout.setRefreshComplete();
	}

	public void updatePollsList() {
		// The dialog stays up until updateView hides it after the service delivers new data.
		getAppActivity().getProgressDialog().show();
		AllPollsUpdateService allPollsService = mServicesConnectionHandler.getAllPollsService();
		if (allPollsService != null)
			allPollsService.scheduleDataUpdate();
	}

	
	@Override
	public void onDestroyView() {
		mAskQuestionView.onDestroyView();
		// Releases the service connections that onViewCreated bound.
		mServicesConnectionHandler.onDestroy();
		super.onDestroyView();
	}

	@Override
	public void moveListUp() {
		// Position 0 is the header, so this brings the ask form into view.
		mListView.setSelection(0);
	}

	
	/**
	 * Opens the first poll's details when fewer than two polls lead the list in progress. Example:
	 * [progress, done] gives 1, so position 0 opens; [progress, progress, done] gives 2, so
	 * nothing opens.
	 */
	public void startDetailsActivityIfNeeded() {
		if (mPollIDsList != null && 
			mPollIDsList.size() > 0 &&
			getNumOfActivePolls() < 2) {
			startPollDetailsActivity(0);
		}
	}

	
}
