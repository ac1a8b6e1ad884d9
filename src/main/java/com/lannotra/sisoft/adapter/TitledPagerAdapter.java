package com.lannotra.sisoft.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.lannotra.sisoft.fragment.BaseInfoFragment;

import java.util.List;

/**
 * FragmentStatePagerAdapter that also displays titles for each Fragment within
 * the pager.
 */
public class TitledPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Contains all {@link BaseInfoFragment} instances which should be handled
	 * by the {@link FragmentStatePagerAdapter}.
	 */
	private List<BaseInfoFragment> fragments = null;

	/**
	 * Contains the titles of the given {@link Fragment} instances in
	 * {@link TitledPagerAdapter#fragments}.
	 */
	private String[] titles = null;

	/**
	 * Creates a new {@link TitledPagerAdapter} to display a set of
	 * {@link BaseInfoFragment} instances with titles.
	 * 
	 * @param fragmentManager
	 *            The {@link FragmentManager} which should be used.
	 * @param fragments
	 *            The list of {@link BaseInfoFragment} instances which should be
	 *            handled.
	 * @param titles
	 *            The titles which are associated with the given Fragments.
	 */
	public TitledPagerAdapter(FragmentManager fragmentManager,
			List<BaseInfoFragment> fragments, String[] titles) {
		// The titles array must have an entry for every fragment at the same index, or
		// getPageTitle throws for the extra pages.
		super(fragmentManager);

		this.fragments = fragments;
		this.titles = titles;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.FragmentStatePagerAdapter#getItem(int)
	 */
	@Override
	public Fragment getItem(int position) {
		// Returns the instance from the list; the list passed in is kept as it is, not copied.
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

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		// The title is matched to its page by index only, so reordering the fragments without
		// reordering the titles mislabels the tabs.
		return this.titles[position];
	}

}
