/*
 * Persistent rate option pairing an id, a count and a string resource for a unit of time.
 */
package com.meldevo.android.persistence;

import com.meldevo.android.app.GlobalData;
import com.dortevex.android.utilslib.PersistentObject;

public class QuestionsRate extends PersistentObject<QuestionsRate> {

	private static final long serialVersionUID = 1961792394412542250L;
	public int id;
	public int rate;
	public int timeStringResource;

	public QuestionsRate(int rateId, int radeNum, int resourceId) {
		id = rateId;
		rate = radeNum;
		timeStringResource = resourceId;
	}

	@Override
	public String toString() {
		// A rate of 0 drops the number; for example rate 3 yields "3 " followed by the resource
		// text, while rate 0 yields the resource text alone.
		String res = (rate == 0 ? "" : rate +  " ");
		res += GlobalData.getInstance().getContext().getString(timeStringResource);
		return res;
	}

	@Override
	public void copy(QuestionsRate object) {
		// Overwrites all three fields; a null object throws NullPointerException.
		id = object.id;
		rate = object.rate;
		timeStringResource = object.timeStringResource;		
	}
}
