/*
 * Shows and hides the arrowl and arrowr views, which sit in the parent layout, to hint that the
 * scrolled content continues to the left or right. onLayout shows the right arrow once if the
 * first child is wider than the view. onScrollChanged then compares the scroll offset against both
 * ends.
 */
package com.selmevel.android.apluscommon.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.selmevel.android.apluscommon.R;

public class VHScrollView extends HorizontalScrollView {
	

	public VHScrollView(Context context) {
		super(context);
	}

	public VHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Limits the width check to the first layout pass.
	 */
	private boolean mLayedOut = false;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(!mLayedOut) {
			if ((this.getChildAt(0)).getWidth() > this.getWidth()) {
	            ((View) this.getParent()).findViewById(R.id.arrowr).setVisibility(View.VISIBLE);						
			}
			
			mLayedOut = true;
		}
	}


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	
    	 if (l==0)
         	((View) this.getParent()).findViewById(R.id.arrowl).setVisibility(View.INVISIBLE);
 		else if (oldl == 0) ((View) this.getParent()).findViewById(R.id.arrowl).setVisibility(View.VISIBLE);
 		
 		// The largest scroll offset the content can reach: an 800 px child in a 300 px view gives
 		// 500.
 		int mostRightL = (this.getChildAt(0)).getWidth() - this.getWidth();
 		if (l >= mostRightL) ((View) this.getParent()).findViewById(R.id.arrowr).setVisibility(View.INVISIBLE);
 		if (oldl >= mostRightL && l < mostRightL) ((View) this.getParent()).findViewById(R.id.arrowr).setVisibility(View.VISIBLE);
    	
 		super.onScrollChanged(l, t, oldl, oldt);
    }
  }
