/*
 * Lets the user search groups from a search box in the action bar and act on each result. Typing
 * and the search button both go through searchGroup, which cancels the previous search task and,
 * for non-empty text, starts a new one whose results replace the adapter's data. The adapter
 * listener handles the row actions: preview sets the active group and returns RESULT_OK, join and
 * delete run tasks that share one completion callback, and invite opens InviteActivity. The up
 * button and finish close the screen with a slide animation.
 */
package com.meldevo.android.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.adapters.SearchGroupAdapter;
import com.meldevo.android.app.GroupsManager;
import com.meldevo.android.asyncTasks.DeleteMemeberAsyncTask;
import com.meldevo.android.asyncTasks.JoinAsyncTask;
import com.meldevo.android.asyncTasks.MeldevoAsyncTask;
import com.meldevo.android.asyncTasks.SearchGroupsAsyncTask;
import com.meldevo.android.persistence.Group;

public class SearchGroupActivity extends AppActivity {
	private SearchGroupAdapter mGroupDetailsAdapter;
	/**
	 * Latest search results, replaced as a whole each time a search returns a non-null result.
	 */
	private Group[] mGroups;
	private ListView mListView;
	private SearchGroupWatcher mSearchGroupWatcher;
	private class SearchGroupAdapterListener implements SearchGroupAdapter.Listener {
		/**
		 * Shared by join and delete: it hides the progress dialog shown on click, shows an alert
		 * on error, then refreshes the list whether or not the call failed.
		 */
		private MeldevoAsyncTask.Callback callback = new MeldevoAsyncTask.Callback(){
			@Override
			public void onComplete(Object result, int error) {
				SearchGroupActivity.this.getProgressDialog().hide();
				// -1 means no error
				if (error != ErrorID.None) {
					AlertDialog dialog = SearchGroupActivity.this.getActivity().getAlertDialog();
					// The result's text is used only when it is non-null and non-empty; otherwise
					// a generic connection error is shown.
					dialog.setMessage(result != null && result.toString().length() > 0 ? result.toString() : SearchGroupActivity.this.getActivity().getString(R.string.unspecified_connection_error));
					dialog.show();
				}
				
				mGroupDetailsAdapter.notifyDataSetChanged();
			}
		};
		@Override
		public void previewOnClick(Group group) {
			// Hands the group to GroupsManager and closes with RESULT_OK, so the caller finds it
			// as the active group.
			GroupsManager.getInstance().setActiveGroup(group);
			setResult(RESULT_OK);
			finish();
		}
		@Override
		public void joinOnClick(Group group) {
			SearchGroupActivity.this.getProgressDialog().show();
			JoinAsyncTask joinAsyncTask = new JoinAsyncTask(group, callback);
			joinAsyncTask.execute();
		}
		@Override
		public void inviteOnClick(Group group) {
			Intent newIntent = new Intent(getApplicationContext(), InviteActivity.class);
			// The extra's key is the group's runtime class name, which InviteActivity has to use
			// to read it back.
			newIntent.putExtra(group.getClass().getName(), group);
			startActivity(newIntent);
		}
		@Override
		public void deleteOnClick(Group group) {
			SearchGroupActivity.this.getProgressDialog().show();
			DeleteMemeberAsyncTask deleteMemeberAsyncTask = new DeleteMemeberAsyncTask(group, callback);
			deleteMemeberAsyncTask.execute();
		}
	}

	private class SearchGroupWatcher implements ViewSearch.Listener {
		/**
		 * Kept so the next search can cancel the one still running.
		 */
		SearchGroupsAsyncTask mSearchGroupsAsyncTask;
		@Override
		public void afterTextChanged(Editable s) {
			searchGroup(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void searchOnClick(final String text) {
			searchGroup(text);
		}
		
		/**
		 * Any earlier task is cancelled first; empty text only cancels and starts nothing, so the
		 * list keeps its current rows.
		 */
		private void searchGroup(final String searchString) {
			// Cancel the last request.
			if (mSearchGroupsAsyncTask != null) {
				mSearchGroupsAsyncTask.cancel(true);
			}
			
			// Search.
			if (searchString.length() > 0) {
				mSearchGroupsAsyncTask = new SearchGroupsAsyncTask(new MeldevoAsyncTask.Callback(){
					@Override
					public void onComplete(Object result, int error) {
						// A null result leaves the shown list unchanged.
						if (result != null) {
							mGroups = (Group[])result;
							mGroupDetailsAdapter.setData(mGroups);
						}
					}
				}, searchString);
				mSearchGroupsAsyncTask.executeOnSingleThread();
			}
		}
		@Override
		public void cancelOnClick() {
			// Cancel clears the list with an empty array rather than null.
			mGroupDetailsAdapter.setData(new Group[0]);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_group);
		this.setupTitle();
		

		mListView = (ListView)findViewById(R.id.list_view);
		mGroupDetailsAdapter = new SearchGroupAdapter();
		mGroupDetailsAdapter.setListener(new SearchGroupAdapterListener());
		mListView.setAdapter(mGroupDetailsAdapter);
	}

	private void setupTitle() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setTitle(R.string.search_group);
		

        // Inflated with no parent, then set as the action bar's custom view, aligned right and
        // centered vertically.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater()
                                .inflate(R.layout.search_view, null);

        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        actionBar.setCustomView(actionBarLayout, lp);

        ViewSearch searchView = new ViewSearch(actionBarLayout);
        mSearchGroupWatcher = new SearchGroupWatcher();
        searchView.setListener(mSearchGroupWatcher);
        // Opened at once so the user can type as soon as the screen appears.
        searchView.openSearchView();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The up button just closes this activity.
		case android.R.id.home:
			this.finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void finish() {
		super.finish();
		// Applied after super.finish so the screen slides out to the right.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
