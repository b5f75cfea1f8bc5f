package com.selmevel.android.compmanplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The pages of the main screen, in the order of the action bar tabs: exam files, history, saved
 * states.
 */
public class CompManActivityAdapter extends FragmentPagerAdapter {

	public CompManActivityAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		switch (position) {
		case 1:
			return new HistoryFragment();
		case 2:
			return new StatesFragment();
		default:
			return new ExamsFragment();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}
