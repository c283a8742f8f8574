package com.dortevex.android.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that remembers the fragments it currently shows, so callers can
 * reach the live fragment of a page.
 */
public abstract class SmartFragmentPagerAdapter extends FragmentStatePagerAdapter {
	private SparseArray<Fragment> mFragments = new SparseArray<Fragment>();

	public SmartFragmentPagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		mFragments.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mFragments.remove(position);
		super.destroyItem(container, position, object);
	}

	/**
	 * The live fragment at this position, or null when the pager holds none there.
	 */
	public Fragment getFragment(int position) {
		return mFragments.get(position);
	}
}
