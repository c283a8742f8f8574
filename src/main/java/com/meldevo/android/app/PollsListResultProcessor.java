/*
 * Turns a poll-list server response into stored polls and id lists, one list per requested type.
 * In the background step the response is wrapped as a JSON result. On success, and only if the
 * group has not changed, the "polls" object is parsed for each type, every poll is merged with
 * putInDB and a PollIDsList is built. Pending favorites are then submitted and the callback's
 * background method is called. ProcessResult later passes the same result and lists to
 * processPolls. Subclasses change only the JSON key used by parsePollDBDArry.
 */
package com.meldevo.android.app;

import android.util.Log;

import com.dortevex.android.utilslib.ErrorID;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.utils.AppWebHelper;
import com.dortevex.android.utilslib.web.WebHelper;

import java.util.ArrayList;

import org.json.JSONObject;

public class PollsListResultProcessor extends WebHelper.StringResultProcessor {
	private static final String TAG = "PollsListResultProcessor";

	private PollsResultProcessor mPollsResultProcessor;
	/**
	 * Set in the background step and read in ProcessResult, so it carries the error code,
	 * including the one changed on a parse failure, to the final callback.
	 */
	private AppWebHelper.JSONObjectResult mJSONObjectResult;
	private ArrayList<PollListDataType> mTypes;
	private ArrayList<PollIDsList> mPollIDsList;
	private int mGroupId;

	public PollsListResultProcessor(
			PollsResultProcessor pollsResultProcessor,
			ArrayList<PollListDataType> pollTypesToUpdate, int group_id) {
		this.mPollsResultProcessor = pollsResultProcessor;
		this.mTypes = pollTypesToUpdate;
		this.mPollIDsList = new ArrayList<PollIDsList>(
				pollTypesToUpdate.size());
		this.mGroupId = group_id;
	}

	@Override
	public void ProcessResultInBackground(WebHelper.StringResult response) {
		if (mPollsResultProcessor != null) {
			PollsDataManager pollsDataManager = PollsDataManager.getInstance();
			mJSONObjectResult = new AppWebHelper.JSONObjectResult(response);
			// A response for a group that is no longer active is ignored: nothing is merged and
			// the lists stay empty, but ProcessResult still reports it.
			if (mJSONObjectResult.ErrorCode == ErrorID.None
					&& mGroupId == GroupsManager.getInstance()
							.getActiveGroupId()) {
				try {
					for (PollListDataType type : mTypes) {
						JSONObject pollsObj = mJSONObjectResult.JSONObjectContent
								.getJSONObject("polls");
						PollDBD[] tmpPollList = parsePollDBDArry(pollsObj, type);
						final ArrayList<Integer> pollsIDs = new ArrayList<Integer>(
								tmpPollList.length + 2);
						for (PollDBD tempPollDBD : tmpPollList) {
							pollsDataManager.putInDB(tempPollDBD);
							pollsIDs.add(tempPollDBD.poll_id);
						}
						PollIDsList pollIDsList = new PollIDsList(type);
						// This poll list is downloaded from server. Always
						// override.
						pollIDsList.setPollsList(pollsIDs);
						mPollIDsList.add(pollIDsList);
						Log.i(TAG,
								type.jsonName
										+ " List successfully loaded from server");
					}
					// Runs after all types are merged so that every favorite mismatch queued by
					// putInDB is sent in one pass.
					pollsDataManager.submitFavorites();
					mPollsResultProcessor.processPollsInBackground(
							mJSONObjectResult, mPollIDsList);
				} catch (Exception e) {
					Log.e(TAG, "Polls list failed to load from server");
					e.printStackTrace();
					// Reported as a parse failure (34), with no lists, not as a partial success.
					mJSONObjectResult.ErrorCode = ErrorID.JSONException;
					mPollIDsList.clear();
				}
			}
		}
	}

	/**
	 * Hook for the JSON key; this class reads each type under jsonName.
	 */
	protected PollDBD[] parsePollDBDArry(JSONObject json, PollListDataType type) {
		return ObjectParser.getInstance().parsePollDBDArry(json,
				type.jsonName);
	}

	@Override
	public void ProcessResult(WebHelper.StringResult response) {
		if (mPollsResultProcessor != null) {
			mPollsResultProcessor.processPolls(mJSONObjectResult, mPollIDsList);
		}
	}
}
