/*
 * Persistent store of Group objects keyed by their id in a sparse array, saved and loaded through
 * PersistentObject with the application context taken from GlobalData. set replaces the contents,
 * copy adopts another instance's array, and get and getGroupAt read by id or by position.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.PersistentObject;
import com.dortevex.android.utilslib.SerializableSparseArray;

public class GroupsDB extends PersistentObject<GroupsDB> {

	private static final long serialVersionUID = -7620891657271416172L;
	private SerializableSparseArray<Group> mGroups = new SerializableSparseArray<Group>(
			0);

	public void set(Group[] groups) {
		mGroups.clear();
		for (Group g : groups) {
			mGroups.append(g.id, g);
		}
	}

	public synchronized Group get(int id) {
		return mGroups.get(id);
	}

	/**
	 * index is a position from 0 to size()-1, not a group id.
	 */
	public synchronized Group getGroupAt(int index) {
		return mGroups.valueAt(index);
	}

	@Override
	public synchronized void copy(GroupsDB object) {
		if (object != null) {
			mGroups = object.mGroups;
		}
	}

	public void save() {
		super.save(GlobalData.getInstance().getContext());
	}

	public void load() {
		super.load(GlobalData.getInstance().getContext());
	}

	public void clear() {
		mGroups.clear();
	}

	public int size() {
		return mGroups.size();
	}

	public boolean isEmpty() {
		return mGroups.size() == 0;
	}
}
