/*
 * Keeps one in-memory poll store, loaded from file, and starts the server requests for poll lists,
 * searches, poll info and poll cancellation through AppWebHelper background loads, each paired
 * with a result processor. Polls that come back are merged into the store by putInDB, which keeps
 * the locally held favorite state and queues changed ids in mFavoritesChanges for submission. The
 * id list for each PollListDataType is persisted as its own PollIDsList. saveUpdatedData writes to
 * file only the polls that some saved list still references. getDefaultPolls asks
 * PollListTimeTracker which types are due unless forced, and ignores background results if the
 * user logged out or the active group changed meanwhile.
 */
package com.meldevo.android.app;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.R;
import com.meldevo.android.asyncTasks.SubmitFavoritesAsyncTask;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollDetailsItemUID;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.persistence.PollStatusType;
import com.meldevo.android.persistence.PollsDB;
import com.meldevo.android.persistence.PollsListRowUID;
import com.meldevo.android.persistence.SearchType;
import com.meldevo.android.ui.ViewUpdater;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.WebHelper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PollsDataManager {
	public static final String TAG = "PollsDataManager";
	/**
	 * Handed to PollListTimeTracker as the refresh window: a type fetched within the last 300
	 * seconds is filtered out by shouldUpdate unless the caller forces an update.
	 */
	public static final int SECONDS_BEFORE_ALLOW_LIST_UPDATE = 5 * 60; // 5
																		// minutes
	public static final int NUM_OF_POLLS_TO_LOAD = 25;
	public static final int NUM_OF_POLLS_TO_SEARCH = 25;
	public static final int MAX_POLLS_TO_LOAD = 500;

	/**
	 * Created lazily by getInstance; destroy sets it back to null, so the next getInstance builds
	 * a new manager that reloads the store from file.
	 */
	private static PollsDataManager mInstance;

	/**
	 * Poll records keyed by poll id; filled from file in the constructor and by putInDB, and read
	 * by every getter here.
	 */
	private PollsDB mPollsDB;
	private GroupsManager mGroupsManager;
	private PollListTimeTracker mPollListTimeTracker;

	private ObjectParser mObjectParser = ObjectParser.getInstance();
	/**
	 * Poll ids whose favorite flag must still be sent to the server; key and value are both the
	 * id, so repeated changes to one poll leave a single entry, and the map itself is handed to
	 * the submitters.
	 */
	private SparseIntArray mFavoritesChanges = new SparseIntArray();

	public static PollsDataManager getInstance() {
		if (mInstance == null) {
			mInstance = new PollsDataManager();
		}
		return mInstance;
	}

	/**
	 * The constructor fills this with one inner list per PollListDataType value, each with an
	 * initial capacity of 3.
	 */
	private ArrayList<ArrayList<WeakReference<ViewUpdater>>> mViewUpdaters;

	private PollsDataManager() {
		// The store is loaded with GlobalData's context here, so that context must be set before
		// the first getInstance call.
		Context context = GlobalData.getInstance().getContext();
		mPollsDB = new PollsDB();
		mPollsDB.load(context);
		mGroupsManager = GroupsManager.getInstance();
		mPollListTimeTracker = new PollListTimeTracker(context,
				SECONDS_BEFORE_ALLOW_LIST_UPDATE);
		int size = PollListDataType.values().length;
		mViewUpdaters = new ArrayList<ArrayList<WeakReference<ViewUpdater>>>(
				size);
		for (int i = 0; i < size; i++) {
			mViewUpdaters
					.add(new ArrayList<WeakReference<ViewUpdater>>(3));
		}
	}

	public PollDBD getPollDBD(int poll_id) {
		return mPollsDB.get(poll_id);
	}

	public PollDetailsItemUID getPollDetailsItemUID(int poll_id) {
		PollDBD pollDBD = getPollDBD(poll_id);
		return mObjectParser.parsePollsDetailsUID(pollDBD);
	}

	public PollsListRowUID getPollsListRowUID(int poll_id,
			PollListDataType type) {
		PollDBD pollDBD = getPollDBD(poll_id);
		return mObjectParser.parsePollsListRowUID(pollDBD, type);
	}

	/**
	 * Updates the poll lists from server if needed and saves them.
	 * pollsResultProcessor for extra processing. If the lists shouldn't get
	 * updated - pollsResultProcessor is notified with null results.
	 * 
	 * @param pollsResultProcessor
	 * @param pollTypesToUpdate
	 * @param forceUpdate
	 */
	synchronized public void getDefaultPolls(
			final PollsResultProcessor pollsResultProcessor,
			ArrayList<PollListDataType> pollTypesToUpdate, boolean forceUpdate) {
		// Without forcing, only the types whose refresh window has passed are kept, so the list
		// may come back empty.
		if (!forceUpdate) {
			pollTypesToUpdate = mPollListTimeTracker
					.shouldUpdate(pollTypesToUpdate);
		}
		// An empty list still ends in processPolls(null, null), so a caller waiting on the
		// callback is always answered.
		if (pollTypesToUpdate.size() > 0) {
			// Captured before the request so the background callback can compare it with the group
			// that is active when the response arrives.
			final int group_id = mGroupsManager.getActiveGroupId();
			// The tracker is told these types are being fetched before the request starts.
			mPollListTimeTracker.pollsInitiated(pollTypesToUpdate);
			getPolls(new PollsResultProcessor() {

				@Override
				public void processPollsInBackground(
						AppWebHelper.JSONObjectResult response,
						ArrayList<PollIDsList> pollIDsList) {
					// group_id is final for identifying it when loaded.
					// compare to current to make sure they're still the same
					if (GlobalData.getInstance().isUserLoggedIn()
							&& group_id == mGroupsManager.getActiveGroupId()) {
						// Lists are saved first so that saveUpdatedData, which reloads every
						// PollIDsList from storage, sees the new ids. It runs even on an error
						// response.
						if (response.ErrorCode == ErrorID.None) {
							PollIDsList pollList;
							for (int i = 0; i < pollIDsList.size(); i++) {
								pollList = pollIDsList.get(i);
								pollList.save();
							}
						}
						saveUpdatedData();
						if (pollsResultProcessor != null) {
							pollsResultProcessor.processPollsInBackground(
									response, pollIDsList);
						}
					}
				}

				@Override
				public void processPolls(AppWebHelper.JSONObjectResult response,
						ArrayList<PollIDsList> pollIDsList) {
					if (pollsResultProcessor != null) {
						pollsResultProcessor.processPolls(response,
								pollIDsList);
					}
				}
			}, NUM_OF_POLLS_TO_LOAD, pollTypesToUpdate);
		} else {
			// A null response with null lists tells the caller that nothing was requested.
			if (pollsResultProcessor != null) {
				pollsResultProcessor.processPolls(null, null);
			}
		}
	}

	/**
	 * Builds the list URL from the format resource with the encoded type list, the count and the
	 * active group id as text. PollsListResultProcessor parses the reply in the background and
	 * then calls the given callbacks.
	 */
	synchronized public void getPolls(PollsResultProcessor pollsResultProcessor,
			int num_of_polls, ArrayList<PollListDataType> pollTypesToUpdate) {
		AppWebHelper appWebHelper = AppWebHelper.getInstance();
		Context context = GlobalData.getInstance().getContext();

		int group_id = mGroupsManager.getActiveGroupId();
		WebHelper.StringResultProcessor resultProcessor = new PollsListResultProcessor(
				pollsResultProcessor, pollTypesToUpdate, group_id);
		String strFormat = context.getString(R.string.get_polls_list_url);
		String strUrl = appWebHelper.getServerUrl()
				+ String.format(strFormat,
						PollListDataType.getTypes(pollTypesToUpdate),
						num_of_polls, group_id + "");
		appWebHelper.loadInBackground(strUrl, resultProcessor);
	}

	/**
	 * Rewrites the poll file from a filtered copy. Example: list A holds ids 3,5 and list B holds
	 * 5,9 while memory holds 3,5,7,9. The file then gets 3,5,9; poll 7 is left out of the file but
	 * stays in mPollsDB in memory.
	 */
	synchronized public void saveUpdatedData() {
		// save only the polls that are still referenced by one of the lists.
		PollsDB tmpPollsDB = new PollsDB();
		PollDBD tmpPollDBD;
		for (PollListDataType type : PollListDataType.values()) {
			PollIDsList pollIDsList = new PollIDsList(type);
			pollIDsList.load();
			if (!pollIDsList.isEmpty()) {
				for (int poll_id : pollIDsList.getPollsList()) {
					// Ids that have no record in memory are skipped, not written as empty entries.
					tmpPollDBD = getPollDBD(poll_id);
					if (tmpPollDBD != null) {
						tmpPollsDB.put(tmpPollDBD);
					}
				}
			}
		}
		// put the DB from memory to file.
		tmpPollsDB.save();
	}

	/**
	 * per_page is passed to the URL format as it stands.
	 */
	public void searchPolls(PollsResultProcessor pollsResultProcessor,
			PollListDataType type, int page, int per_page, String searchStr) {
		AppWebHelper appWebHelper = AppWebHelper.getInstance();
		Context context = GlobalData.getInstance().getContext();

		int group_id = mGroupsManager.getActiveGroupId();
		ArrayList<PollListDataType> pollTypesToUpdate = new ArrayList<PollListDataType>(
				1);
		pollTypesToUpdate.add(type);
		WebHelper.StringResultProcessor resultProcessor = new PollsSearchResultProcessor(
				pollsResultProcessor, pollTypesToUpdate, group_id);
		SearchType searchType = SearchType.getSearchType(type);
		String encodedStr;
		try {
			// Form encoding per URLEncoder, so "red car" becomes "red+car" before it is put into
			// the query.
			encodedStr = URLEncoder.encode(searchStr, "UTF-8");

			String strFormat = context.getString(R.string.search_polls_url);
			String strUrl = appWebHelper.getServerUrl()
					+ String.format(strFormat, searchType.value, page, per_page,
							encodedStr);
			appWebHelper.loadInBackground(strUrl, resultProcessor);
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "UnsupportedEncodingException for search string: "
					+ searchStr);
			// On this path both callbacks run on the calling thread, background one first, each
			// with a null response and a single empty list of the requested type.
			ArrayList<PollIDsList> PollIDsListArr = new ArrayList<PollIDsList>(1);
			PollIDsListArr.add(new PollIDsList(type));
			pollsResultProcessor.processPollsInBackground(null, PollIDsListArr);
			pollsResultProcessor.processPolls(null, PollIDsListArr);
		}
	}

	/**
	 * Fetches the POLLS_I_POSTED list with the same list URL format and page size;
	 * ActivePollsListResultProcessor wraps the caller's processor.
	 */
	synchronized public void getActivePollsList(
			WebHelper.StringResultProcessor pollsResultProcessor) {
		AppWebHelper appWebHelper = AppWebHelper.getInstance();
		Context context = GlobalData.getInstance().getContext();
		int group_id = mGroupsManager.getActiveGroupId();

		ActivePollsListResultProcessor resultProcessor = new ActivePollsListResultProcessor(
				pollsResultProcessor, group_id);
		String strFormat = context.getString(R.string.get_polls_list_url);
		String strUrl = appWebHelper.getServerUrl()
				+ String.format(strFormat,
						PollListDataType.POLLS_I_POSTED.value, NUM_OF_POLLS_TO_LOAD,
						group_id + "");
		appWebHelper.loadInBackground(strUrl, resultProcessor);
	}

	synchronized public void getPollInfo(WebHelper.StringResultProcessor processor,
			int poll_id) {
		AppWebHelper appWebHelper = AppWebHelper.getInstance();
		Context context = GlobalData.getInstance().getContext();

		PollInfoResultProcessor resultProcessor = new PollInfoResultProcessor(
				processor);
		String strFormat = context.getString(R.string.get_poll_info_url);
		String urlStr = appWebHelper.getServerUrl()
				+ String.format(strFormat, poll_id);
		appWebHelper.loadInBackground(urlStr, resultProcessor);
	}

	/**
	 * Sends a PUT to the same URL that getPollInfo reads, setting poll[status] to the enum ordinal
	 * of POLL_STATUS_CANCELED. Reordering PollStatusType therefore changes the value sent to the
	 * server.
	 */
	synchronized public void stopRunningPoll(WebHelper.StringResultProcessor processor,
			int poll_id) {
		AppWebHelper appWebHelper = AppWebHelper.getInstance();
		Context context = GlobalData.getInstance().getContext();
		PollInfoResultProcessor resultProcessor = new PollInfoResultProcessor(
				processor);
		String strFormat = context.getString(R.string.get_poll_info_url);
		String urlStr = AppWebHelper.getInstance().getServerUrl()
				+ String.format(strFormat, poll_id);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair("poll[status]",
				PollStatusType.POLL_STATUS_CANCELED.ordinal() + ""));
		appWebHelper.putInBackground(urlStr, nameValuePairs, resultProcessor);
	}

	synchronized public void addNewPoll(PollDBD pollDBD,
			PollListDataType pollListDataType, boolean saveUpdatedData) {
		// Merged into the store first, so the id added to the list below always has a record.
		putInDB(pollDBD);
		int poll_id = pollDBD.poll_id;
		PollIDsList pollIDsList = new PollIDsList(pollListDataType);
		pollIDsList.load();
		// add the poll to the head of the list only once
		if (!pollIDsList.contains(poll_id)) {
			// Index 0 puts the newest poll first, and the contains check keeps an id from
			// appearing twice in one list.
			pollIDsList.getPollsList().add(0, poll_id);
			pollIDsList.save();
		}
		// Optional so that a caller adding several polls can write the file once, after the last
		// one.
		if (saveUpdatedData) {
			saveUpdatedData();
		}
	}

	public void resetPollListTimeTracker() {
		mPollListTimeTracker.reset();
	}

	/**
	 * The poll must already be in the store. The count moves by one locally so the UI shows the
	 * change before the server confirms it, then the id is queued and submitted.
	 */
	synchronized public void toggleFavorite(int poll_id) {
		PollDBD poll = mPollsDB.get(poll_id);
		poll.is_favorite = !poll.is_favorite;
		if (poll.is_favorite)
			poll.favorite_count++;
		else
			poll.favorite_count--;
		mFavoritesChanges.put(poll_id, poll_id);
		submitFavoritesInBackground();
	}

	public void submitFavoritesInBackground() {
		SubmitFavoritesAsyncTask.Submitter submitter = SubmitFavoritesAsyncTask.getSubmitter();
		submitter.submit(mFavoritesChanges);
	}

	/**
	 * Runs the submission on the calling thread; PollsListResultProcessor calls it from its
	 * background step after merging a list.
	 */
	public void submitFavorites() {
		SubmitFavoritesAsyncTask sfat = new SubmitFavoritesAsyncTask();
		sfat.doInBackground(mFavoritesChanges);
	}

	synchronized public void putInDB(PollDBD newPoll) {
		// update the user's credits when the poll carries them.
		if (newPoll.posting_user_credits >= 0) {
			GlobalData.getInstance().getUserData();
			GroupsManager.getInstance().setUserCredits(
					newPoll.posting_user_credits);
		}

		int poll_id = newPoll.poll_id;
		PollDBD oldPoll = mPollsDB.get(poll_id);
		if (oldPoll == null) {
			mPollsDB.put(newPoll);
		} else {
			// keep the local favorite state and mark it for submission.
			if (oldPoll.is_favorite != newPoll.is_favorite) {
				mFavoritesChanges.put(poll_id, poll_id);
				newPoll.is_favorite = oldPoll.is_favorite;
				if (newPoll.is_favorite)
					newPoll.favorite_count++;
				else
					newPoll.favorite_count--;
			}
			// The existing record object stays in the store and is passed newPoll through copy,
			// rather than being replaced by newPoll.
			oldPoll.copy(newPoll);
		}
	}

	public boolean isEmpty() {
		return mPollsDB.isEmpty();
	}

	public void destroy() {
		mPollsDB = null;
		mInstance = null;
	}

	/**
	 * Saves an empty id list for every type, then empties the store and writes it, so both file
	 * and memory end up empty.
	 */
	synchronized public void clear() {
		PollIDsList pollIDsList;
		for (PollListDataType type : PollListDataType.values()) {
			pollIDsList = new PollIDsList(type);
			pollIDsList.save();
		}
		mPollsDB.clear();
		// now save to file!!!
		mPollsDB.save();
	}

	/**
	 * Returns ids from the POLLS_I_POSTED list whose stored status equals the POLL_STATUS_PROGRESS
	 * ordinal; the initial capacity of half the list size is only a sizing guess.
	 */
	public ArrayList<Integer> getActivePolls() {
		PollIDsList pollIDsList = new PollIDsList(
				PollListDataType.POLLS_I_POSTED);
		pollIDsList.load();
		ArrayList<Integer> activePolls = new ArrayList<Integer>(
				pollIDsList.size() >> 1);
		try {
			// An id with no stored record makes get return null and throws here. All local lists
			// and polls are then cleared, and only the ids found before that point are returned.
			for (int poll_id : pollIDsList.getPollsList()) {
				if (mPollsDB.get(poll_id).status == PollStatusType.POLL_STATUS_PROGRESS
						.ordinal()) {
					activePolls.add(poll_id);
				}
			}
		} catch (NullPointerException npe) {
			// there are polls in the pollIDsList that are not in the
			// pollsDB - reset the local data.
			Log.e(TAG, "DATA INCONSISTANT: poll not found in local db");
			clear();
		}
		return activePolls;
	}
}
