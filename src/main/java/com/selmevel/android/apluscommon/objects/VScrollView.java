package com.selmevel.android.apluscommon.objects;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The scroll view of a question page. When tagged with the id of a view inside it (the explanation
 * of a shown answer), it scrolls that view to the top once it is laid out.
 */
public class VScrollView extends ScrollView {

	public VScrollView(Context context) {
		super(context);
	}

	public VScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (getTag() instanceof Integer) {
			final View v = findViewById((Integer) getTag());
			// Content still loading is GONE: wait for a layout that shows the tagged view.
			if (v != null && v.isShown() && v.getHeight() > 0) {
				Rect rect = new Rect();
				offsetDescendantRectToMyCoords(v, rect);
				setTag(null);
				final int y = rect.top;
				post(new Runnable() {
					public void run() {
						scrollTo(0, y);
					}
				});
			}
		}
	}
}
