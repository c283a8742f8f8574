/*
 * Treats each direct child of a group as a tab button and marks the selected one by disabling it
 * and re-enabling the previous one. Clicks call selectTab, which also notifies the listener, while
 * setSelectedTab changes only the marking.
 */
package com.meldevo.android.ui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewTabsTitleAdapter {

	ArrayList<View> mButtons;
	View selectedTab;
	private Listener mListener;

	public ViewTabsTitleAdapter(ViewGroup view) {

		// A group with no children leaves mButtons empty, and the later get(0) throws
		// IndexOutOfBoundsException.
		int childCount = view.getChildCount();
		mButtons = new ArrayList<View>(childCount);
		for (int i = 0; i < childCount; ++i) {
			View button = view.getChildAt(i);
			mButtons.add(i, view.getChildAt(i));
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The clicked view's index in mButtons is its tab position.
					final int position = mButtons.indexOf(v);
					selectTab(position);
				}
			};

			button.setOnClickListener(onClickListener);
		}

		// default selected is the first in the list
		selectedTab = mButtons.get(0);
		// selectedTab already points at the first view, so this call re-enables and then disables
		// that same view.
		setSelectedTab(0);
	}

	public void selectTab(final int position) {

		setSelectedTab(position);
		if (mListener != null) {
			mListener.onTabSelected(position);
		}
	}

	public void setSelectedTab(final int position) {
		selectedTab.setEnabled(true);
		selectedTab = mButtons.get(position);
		selectedTab.setEnabled(false);
	}
	
	

	public interface Listener {
		void onTabSelected(int index);
	}

	public void setListener(Listener listener) {
		this.mListener = listener;
	}

}
