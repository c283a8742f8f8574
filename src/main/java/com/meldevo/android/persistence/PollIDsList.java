/*
 * Persistent ordered list of poll ids for one PollListDataType, whose jsonName is passed to
 * PersistentObject as this list's name. load fills it through copy, which adopts the cached list
 * or, when that is missing, logs a warning and keeps the current one; save and load use the
 * application context from GlobalData.
 */
package com.meldevo.android.persistence;

import android.util.Log;

import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.PersistentObject;

import java.util.ArrayList;

public class PollIDsList extends PersistentObject<PollIDsList> {
	private static final String TAG = "PollIDsList";

	private static final long serialVersionUID = 6827878280645001636L;

	private ArrayList<Integer> mPollsIDsList;

	private PollListDataType mType;

	public PollIDsList(PollListDataType type) {
		super(type.jsonName);
		mType = type;
		mPollsIDsList = new ArrayList<Integer>();
	}

	@Override
	public void copy(PollIDsList object) {
		if (object != null && object.mPollsIDsList != null) {
			mPollsIDsList = object.mPollsIDsList;
		} else {
			Log.w(TAG, "failed to load PollIDsListArray from cache");
		}
	}

	public ArrayList<Integer> getPollsList() {
		return mPollsIDsList;
	}

	/**
	 * Keeps the caller's list itself, so later changes by the caller show here; with null, isEmpty
	 * reports true but get, size and contains throw.
	 */
	public void setPollsList(ArrayList<Integer> pollIDs) {
		mPollsIDsList = pollIDs;
	}

	public boolean isEmpty() {
		return mPollsIDsList == null || mPollsIDsList.isEmpty();
	}

	public PollListDataType getType() {
		return mType;
	}

	public int get(int position) {
		return mPollsIDsList.get(position);
	};

	/**
	 * Linear scan that returns true on the first id equal to poll_id.
	 */
	public boolean contains(int poll_id) {
		boolean res = false;
		for (int currPollId : mPollsIDsList) {
			if (currPollId == poll_id) {
				res = true;
				break;
			}
		}
		return res;
	}

	public int size() {
		return mPollsIDsList.size();
	}

	public boolean save() {
		return super.save(GlobalData.getInstance().getContext());
	}

	public void load() {
		super.load(GlobalData.getInstance().getContext());
	}
}
