/*
 * Shows a setlet's description as a single text page: a text view filling the question layout, a
 * spacer placed below it, and the text loaded into the view asynchronously.
 */
package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VSpan;

public class ShowSetletText {

	ShowSetletText(View fLayout, VSpan text) {
		RelativeLayout layout1;
		layout1 = (RelativeLayout) fLayout.findViewById(R.id.showquestions_layoutin);
		Context context = layout1.getContext();
		TextView tv = new TextView(context);
		int mLastId = Utils.generateViewId();
		tv.setId(mLastId);
		tv.setPadding(0, 0, 0, 12);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		layout1.addView(tv, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		View spacer = new View(context) ;
		// The spacer's height matches the mqexit drawable, with a 14 dp top margin.
		Drawable pic = context.getResources().getDrawable(R.drawable.mqexit);
		RelativeLayout.LayoutParams spcparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, pic.getIntrinsicHeight());
		// The spacer is anchored to the text view through its generated id, so that id must be set
		// before this rule.
		spcparams.addRule(RelativeLayout.BELOW, mLastId);
		spcparams.setMargins(0, VDisplay.getPixels(context, 14), 0, 0);
		spacer.setLayoutParams(spcparams);
		layout1.addView(spacer);
		VSpanned.loadAsync(text, tv);
	}
}
