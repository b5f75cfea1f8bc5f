/*
 * ListView that can grow to the full height of its rows, and can mark one row as selected by
 * swapping backgrounds. setHeightOnFirstDraw defers the sizing to onDraw, when the view has a
 * width to measure rows against. mSetAltOn picks between the two selected drawables and decides
 * whether left padding is applied.
 */
package com.selmevel.android.apluscommon.objects;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selmevel.android.apluscommon.R;

public class VListView extends ListView {

	public static final int LISTITEM_SELECTED2 = R.drawable.vlistview_item_on2; // The alternate on-state
	
	/**
	 * Static and not final, so a change applies to every VListView.
	 */
	public static int LISTITEM_SELECTED = R.drawable.vlistview_item_on; // The on-state
	public static int LISTITEM_NOTSELECTED = android.R.color.transparent;
	
	private boolean mSetHeight;
	private boolean mSetAltOn;

	
	private VListView(Context context) {
		super(context);
	}
	
	
	public VListView(Context context, AttributeSet attrs, int defStyle) {
	       super(context, attrs, defStyle);

	    }

	    public VListView(Context context, AttributeSet attrs) {
	       super(context, attrs);
	    }
	    
	    

	    @Override
	    protected void onDraw(Canvas canvas) {
	        // The flag is cleared so later draws do not measure again.
	        if (mSetHeight) {
	            setTotalHeightOfListView();
	            mSetHeight = false;
	        }
	        super.onDraw(canvas);
	   }
	    

	   public void setHeightOnFirstDraw() {
	        mSetHeight = true;
	   }
	   
	   public void setAlternateOn() {
	        mSetAltOn = true;
	   }
	   

	   public int getTotalHeightOfListView() {
	        ListAdapter adapter = getAdapter();

	        int totalHeight = 0;
	        for (int i = 0; i < adapter.getCount(); i++) {
	                View row = adapter.getView(i, null, this);
	                // Each row is measured at the list's inner width with unbounded height, which
	                // gives its natural height.
	                row.measure(MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	                totalHeight += row.getMeasuredHeight();
	        }

	        // Dividers sit only between rows, hence count-1: three 40 px rows with a 1 px divider
	        // and no padding give 122. The result is at least one item height from
	        // R.dimen.listview_item_height, rounded to the nearest pixel.
	        totalHeight += (getDividerHeight() * (adapter.getCount() - 1)) + getPaddingTop() + getPaddingBottom();
	        final int min_height = (int) (getContext().getResources().getDimension(R.dimen.listview_item_height) + 0.5f);

	        return Math.max(totalHeight, min_height);
	    }

	   public void setTotalHeightOfListView() {
	        final int totalHeight = getTotalHeightOfListView();
	        setHeightOfListView(totalHeight);
	   }
	   
	   /**
	    * Needs existing layout params, which the view has once it is inflated into or added to a
	    * parent.
	    */
	   public void setHeightOfListView(int height) {
	        ViewGroup.LayoutParams params = getLayoutParams();
	        params.height = height;
	        setLayoutParams(params);
	        this.requestLayout();
	   }
	   
	  
	   
	   /**
	    * index counts child views, that is, the visible rows starting at the first visible one,
	    * not adapter positions. An index at or beyond the child count does nothing. All children
	    * are reset before the chosen one is highlighted.
	    */
	   public void showFocused(final int index){
		   
		   final int count = getChildCount();
		   
		   if(count > 0 && index < count){
	       
	        
			   for (int i = 0; i < count; i++) { 		   
		   
				   this.getChildAt(i).setBackgroundResource(LISTITEM_NOTSELECTED);
				   if(!mSetAltOn) this.getChildAt(i).setPadding(16, 0, 0, 0); 
			   }
			   if(mSetAltOn) this.getChildAt(index).setBackgroundResource(LISTITEM_SELECTED2);
			   else 
			   {
				   this.getChildAt(index).setBackgroundResource(LISTITEM_SELECTED);
				   this.getChildAt(index).setPadding(16, 0, 0, 0);
			   }
			}
	  }

	   
	  /**
	   * Changes a single row and leaves the others alone; a null view is ignored.
	   */
	  public void showFocused(View view, Boolean focused){
		     if(view != null){
		    	 
	        	if(focused){ 
	        		if(mSetAltOn) view.setBackgroundResource(LISTITEM_SELECTED2);
					else 
					{
						view.setBackgroundResource(LISTITEM_SELECTED);
						view.setPadding(16, 0, 0, 0);
					}	
	        	
	        	} else  {
	        		view.setBackgroundResource(LISTITEM_NOTSELECTED);
	        		if(!mSetAltOn) view.setPadding(16, 0, 0, 0); 
	        	}
			   	
		     } 
	
	   
	   }
	   
}
