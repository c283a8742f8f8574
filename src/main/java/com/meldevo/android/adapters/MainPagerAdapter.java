/*
 * Supplies the two main pages, ask at 0 and answer at 1. getItem builds a new fragment for the
 * pager, and the two getters cast whatever the base class's getFragment returns for those indexes.
 */
package com.meldevo.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.meldevo.android.ui.AnswerFragment;
import com.meldevo.android.ui.AppFragment;
import com.meldevo.android.ui.AskFragment;
import com.dortevex.android.layout.SmartFragmentPagerAdapter;

public class MainPagerAdapter extends SmartFragmentPagerAdapter {
	private static final int NUMBER_OF_PAGES = 2; 
	
	public MainPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Fragment getItem(int position) {
		AppFragment myFragment = null;

		switch (position) {
		case 0: 
			myFragment = new AskFragment();
			break;
		case 1: 
			myFragment = new AnswerFragment();
			break;
		}
		
		// Any position other than 0 or 1 returns null; getCount keeps the pager to those two.
		return myFragment;
	}

	@Override
	public int getCount() {
		return NUMBER_OF_PAGES;
	}

	public AskFragment getAskFragment() {
		// The cast assumes index 0 holds an AskFragment, as getItem creates.
		return (AskFragment) getFragment(0);
	}
	
	public AnswerFragment getAnswerFragment() {
		return (AnswerFragment) getFragment(1);
	}
}
