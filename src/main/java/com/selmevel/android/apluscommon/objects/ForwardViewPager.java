package com.selmevel.android.apluscommon.objects;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that can refuse the user's swipes towards an earlier page. setCurrentItem from code
 * still moves anywhere.
 */
public class ForwardViewPager extends ViewPager {

	private boolean mMoveForwardOnly;
	/**
	 * True while a finger is down; only then is the scroll kept from going below the current page.
	 */
	private boolean mTouching;

	public ForwardViewPager(Context context) {
		super(context);
	}

	public ForwardViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMoveForwardOnly(boolean forwardOnly) {
		mMoveForwardOnly = forwardOnly;
	}

	/**
	 * Every event of a gesture passes here, also when a page keeps it from the pager's own
	 * handlers (requestDisallowInterceptTouchEvent).
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) mTouching = true;
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mTouching = false;
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * During a drag in forward-only mode the pages never scroll left of the current one, so the
	 * drag cannot end on an earlier page.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (mMoveForwardOnly && mTouching) {
			int min = getCurrentItem() * (getWidth() - getPaddingLeft() - getPaddingRight() + getPageMargin());
			if (x < min) x = min;
		}
		super.scrollTo(x, y);
	}
}
