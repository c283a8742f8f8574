package com.meldevo.android.app;

import com.meldevo.android.persistence.Group;
import com.meldevo.android.persistence.GroupsDB;
import com.meldevo.android.persistence.UserData;

/**
 * GroupsManager is responsible to handle group related business.
 * 
 */
public class GroupsManager {
	public final String TAG = getClass().getName();
	
	// Singleton instance
	private static GroupsManager mInstance = null;
	/**
	 * This is taken when the singleton is built, so GlobalData must already be set up. The
	 * constructor reads its context.
	 */
	private GlobalData mGlobalData = GlobalData.getInstance();
	
	private GroupsDB mGroupsDB;

	// Hidden constructor
	private GroupsManager() {
		// Handle loading the data from disk (file or dB). 
		mGroupsDB = new GroupsDB();
		// The first getInstance() call does this read on the calling thread.
		mGroupsDB.load(mGlobalData.getContext());
	}
	
	// Gain access the global instance of this class - singleton pattern.
	public static GroupsManager getInstance() {
		if (mInstance == null) {
			mInstance = new GroupsManager();
		}
		
		return mInstance;
	}
	
	public boolean isEmpty(){
		return mGroupsDB.isEmpty();
	}
	
	public void destroy(){
		// The next getInstance() builds a new manager and reloads from storage. After this call,
		// this instance can no longer be used.
		mGroupsDB = null;
		mInstance = null;
	}
	
	/**
	 * Replaces all groups and saves them in one step.
	 */
	public void setGroups(Group[] groupArray){
		mGroupsDB.set(groupArray);
		mGroupsDB.save();
	}

	// Gets group of the given id.
	public Group get(int id){
		return mGroupsDB.get(id);
	}

	// Gets the group at the given aIndex.
	// Note: this method must not be used for accessing the group array by id.
	public Group getGroupAt(int aIndex){
		return mGroupsDB.getGroupAt(aIndex);
	}
	
	public int size(){
		return mGroupsDB.size();
	}
	
	// Gets the user's active group.
	public Group getActiveGroup(){
		return get(mGlobalData.getUserData().active_group);
	}
	
	// Gets the user's active group id.
	public int getActiveGroupId(){
		return mGlobalData.getUserData().active_group;
	}
	
	// Sets the active group for the user.
	public void setActiveGroup(Group group){
		UserData userData = mGlobalData.getUserData(); 
		// group must not be null. Only its id is stored.
		userData.active_group = group.id;
		userData.save();
	}
	
	public void setUserCredits(int credits){
		// Credits go to the active group, if one is found, and to the user data. Both are saved.
		Group activeGroup = getActiveGroup();
		
		// Set the credits for the group if any.
		if(activeGroup != null){
			activeGroup.credits = credits;
			mGroupsDB.save();
		}
		
		// Also, set them for the user.
		mGlobalData.getUserData().credits = credits;
		mGlobalData.getUserData().save();
	}
	
	// Gets the user credits according to its active group.
	public int getUserCredits(){
		
		// Get the credits in the active group
		Group activeGroup = getInstance().getActiveGroup();
		
		// Fall back to the user's credits when there is no active group.
		int credits = activeGroup != null ? activeGroup.credits : mGlobalData.getUserData().credits;
		
		return credits;
	}
	
	public void clear(){
		mGroupsDB.clear();
		// The empty state is saved as well, so it persists.
		mGroupsDB.save();
	}
}
