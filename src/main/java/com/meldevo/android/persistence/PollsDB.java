/*
 * Persistent map from poll id to PollDBD, with capacity for 300 entries set up front. put inserts
 * a new poll or merges into the stored one through PollDBD.copy, so references handed out by get
 * stay current; copy adds another instance's entries on top of the current ones.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.PersistentObject;

import java.util.Collection;
import java.util.HashMap;

public class PollsDB extends PersistentObject<PollsDB> {

	private static final long serialVersionUID = 1251054808875341810L;
	private HashMap<Integer, PollDBD> mPolls;

	public PollsDB() {
		mPolls = new HashMap<Integer, PollDBD>(300);
	}

	public void addAll(PollDBD[] polls) {
		for (PollDBD poll : polls) {
			put(poll);
		}
	}

	/**
	 * 
	 * @param poll
	 * @return true if insertion has occurred
	 */
	public synchronized boolean put(PollDBD poll) {
		// When the id already exists, the stored object is updated in place and the passed poll
		// itself is not kept.
		PollDBD current = mPolls.get(poll.poll_id);
		if (current == null) {
			mPolls.put(poll.poll_id, poll);
		} else {
			current.copy(poll);
		}
		return current == null;
	}

	public synchronized PollDBD get(int poll_id) {
		return mPolls.get(poll_id);
	}

	@Override
	public synchronized void copy(PollsDB object) {
		if (object != null) {
			// putAll replaces entries with matching ids by the other instance's objects rather
			// than merging them through PollDBD.copy.
			mPolls.putAll(object.mPolls);
		}
	}

	public void clear() {
		mPolls.clear();
	}

	public boolean isEmpty() {
		return mPolls.size() == 0;
	}

	public void save() {
		super.save(GlobalData.getInstance().getContext());
	}

	/**
	 * Returns the map's live view of its values, so later puts and clears show through it.
	 */
	public Collection<PollDBD> getAll() {
		return mPolls.values();
	}
}
