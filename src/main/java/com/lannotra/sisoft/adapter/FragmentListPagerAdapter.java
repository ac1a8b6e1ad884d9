package com.lannotra.sisoft.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lannotra.sisoft.fragment.BaseInfoFragment;

import java.util.List;

/**
 * A custom {@link FragmentStatePagerAdapter} which can hanlde a list of
 * {@link BaseInfoFragment} instances.
 */
public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Contains the {@link BaseInfoFragment} instances which should be handled
	 * by the {@link FragmentStatePagerAdapter}.
	 */
	private List<BaseInfoFragment> fragments = null;

	/**
	 * Creates a new {@link FragmentListPagerAdapter} for a list of
	 * {@link BaseInfoFragment} instances.
	 * 
	 * @param fragmentManager
	 *            The {@link FragmentManager} which should handle
	 * @param fragments
	 *            The {@link BaseInfoFragment} instances which should be handled
	 *            by the {@link FragmentStatePagerAdapter}
	 */
	public FragmentListPagerAdapter(FragmentManager fragmentManager,
			List<BaseInfoFragment> fragments) {
		// Pages are taken by index from the list passed in here; it is not copied, so it must not
		// change size without a notifyDataSetChanged.
		super(fragmentManager);
		this.fragments = fragments;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		// Returns the stored instance instead of creating a new one, so each page keeps the same
		// fragment object.
		return this.fragments.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return this.fragments.size();
	}

}
