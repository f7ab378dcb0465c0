package com.pelvalix.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter for the phone tabs. Each page is the fragment instance given to addTab, kept in
 * the order the tabs were added.
 */
public class TabsFragmentAdapter extends FragmentPagerAdapter {

	private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

	/**
	 * Class, arguments and instance of one tab's fragment.
	 */
	public static final class TabInfo {
		public final Class<?> clss;
		public final Bundle args;
		public final Fragment fragment;

		public TabInfo(Class<?> clss, Bundle args, Fragment fragment) {
			this.clss = clss;
			this.args = args;
			this.fragment = fragment;
		}
	}

	public TabsFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addTab(Class<?> clss, Bundle args, Fragment fragment) {
		tabs.add(new TabInfo(clss, args, fragment));
		notifyDataSetChanged();
	}

	/**
	 * Returns the stored instance, not a new one.
	 */
	@Override
	public Fragment getItem(int position) {
		return tabs.get(position).fragment;
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

}
