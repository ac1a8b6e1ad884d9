/*
 * Serves a state-saving view pager from a caller-supplied list of info fragments, one page per
 * entry, and titles each page from a fixed three-entry array by the same index.
 */
package com.lannotra.sisoft.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class DetailsPagerAdapter extends FragmentStatePagerAdapter {
	private final String[] pageTitles = new String[] { "Related", " Info ", "Comments" };
	private List<BaseInfoFragment> fragments;

	public DetailsPagerAdapter(FragmentManager fm, List<BaseInfoFragment> fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return this.fragments.get(position);
	}

	@Override
	public int getCount() {
		return this.fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles match by index alone, so the fragment list must be ordered Related, Info,
		// Comments.
		return this.pageTitles[position];
	}

}
