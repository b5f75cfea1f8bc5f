package com.selmevel.android.apluscommon.objects;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Base of the adapters shown in a ForwardViewPager.
 */
public abstract class ForwardFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

	public ForwardFragmentStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
