/*
 * Handles search responses exactly like list responses, except that each type's polls are read
 * under its jsonSearchName key instead of jsonName; all merging and callback order is inherited.
 */
package com.meldevo.android.app;

import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.persistence.PollListDataType;

import java.util.ArrayList;

import org.json.JSONObject;

public class PollsSearchResultProcessor extends PollsListResultProcessor {
	private static final String TAG = "PollsSearchResultProcessor";

	public PollsSearchResultProcessor(PollsResultProcessor pollsResultProcessor,
			ArrayList<PollListDataType> pollTypesToUpdate, int group_id) {
		super(pollsResultProcessor, pollTypesToUpdate, group_id);
	}

	@Override
	protected PollDBD[] parsePollDBDArry(JSONObject json, PollListDataType type) {
		return ObjectParser.getInstance().parsePollDBDArry(json,
				type.jsonSearchName);
	}
}
