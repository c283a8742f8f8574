/*
 * Throttles refreshes per poll list type by keeping each type's last load time in a private
 * SharedPreferences file, keyed by the enum name. reset zeroes every time so that all types become
 * due.
 */
package com.meldevo.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldevo.android.persistence.PollListDataType;

import java.util.ArrayList;
import java.util.Calendar;

public class PollListTimeTracker {
	private long milisecondsBeforeUpdate;
	private SharedPreferences mPrefs;
	
	public PollListTimeTracker(Context context, int secondsBeforeUpdate ){
		// The conversion is done in int before widening; for example, 300 seconds gives 300000 ms.
		this.milisecondsBeforeUpdate = secondsBeforeUpdate * 1000;
		this.mPrefs = context.getSharedPreferences(PollListTimeTracker.class.getName(), Context.MODE_PRIVATE);
	}
	
	public void pollsInitiated(PollListDataType type){
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putLong(type.name(), Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}
	
	public boolean shouldUpdate(PollListDataType type){
		long currentTime = Calendar.getInstance().getTimeInMillis();
		long lastUpdateTime = mPrefs.getLong(type.name(), 0);
		
		// A type with no stored time reads as 0 and so is due. The comparison is strict, so a load
		// exactly one interval ago is not yet due.
		return (currentTime - lastUpdateTime) > milisecondsBeforeUpdate;
	}
	
	public void reset(){
		SharedPreferences.Editor editor = mPrefs.edit();
		
		for (PollListDataType type: PollListDataType.values()){
			editor.putLong(type.name(), 0);
		}
		
		editor.commit();
	}
	
	/**
	 * Returns the due types in their input order.
	 */
	public ArrayList<PollListDataType> shouldUpdate(ArrayList<PollListDataType> pollTypes){
		ArrayList<PollListDataType> res = new ArrayList<PollListDataType>(pollTypes.size());
		
		for (PollListDataType type : pollTypes){
			if (shouldUpdate(type)){
				res.add(type);
			}
		}
		
		return res;
	}

	public void pollsInitiated(ArrayList<PollListDataType> pollTypes) {
		for (PollListDataType type : pollTypes){
			pollsInitiated(type);
		}
	}
	
}
