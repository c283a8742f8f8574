/*
 * Supplies one poll-details fragment per page of a view pager, in the order of the poll IDs in the
 * list. Each page is built on demand from its poll ID and the shared list data type, and the page
 * count follows the list's size.
 */
package com.meldevo.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.meldevo.android.persistence.PollIDsList;
import com.meldevo.android.persistence.PollListDataType;
import com.meldevo.android.ui.PollDetailsFragment;
import com.dortevex.android.layout.SmartFragmentPagerAdapter;

/**
 * Poll Details Fragment Pager Adapter
 */
public class PollDetailsPagerAdapter extends SmartFragmentPagerAdapter {

    private PollListDataType mPollListDataType;
    PollIDsList mPollIDsList;


    public PollDetailsPagerAdapter(FragmentManager fragmentManager, PollIDsList pollIDsList, PollListDataType pollListDataType) {
        super(fragmentManager);
        mPollListDataType = pollListDataType;

        mPollIDsList = pollIDsList;
    }

    @Override
    public Fragment getItem(int position) {
        // The list entry at the page position is the poll ID, so pages and list positions map one
        // to one.
        int poll_id = mPollIDsList.getPollsList().get(position);
        return PollDetailsFragment.newInstance(poll_id, mPollListDataType);
    }

    @Override
    public int getCount() {
        return mPollIDsList.size();
    }

}
