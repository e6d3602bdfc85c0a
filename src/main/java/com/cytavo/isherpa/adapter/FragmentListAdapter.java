/*
 * Serves a fixed list of fragments to a view pager by position; the page count is the list size,
 * and the adapter reads the caller's list directly.
 */
package com.cytavo.isherpa.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentListAdapter extends FragmentPagerAdapter {
	
	private List<Fragment> fragments;
	
	public FragmentListAdapter(FragmentManager fm , List<Fragment> fragmentList) {
		super(fm);
		fragments = fragmentList;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int pos) {
		return fragments.get(pos);
	}
}
