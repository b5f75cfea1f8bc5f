/*
 * Shows the case-study text of a type 0 or type 1 question in a dialog whose white body is 90% of
 * the display width and 80% of its height. setArguments stores the question and its reference
 * before showing. onCreateDialog looks the question up again from that reference when the dialog
 * is recreated. onCreateView builds a scroll view around a text view and fills it asynchronously
 * through VSpanned.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.VQuestion0;
import com.selmevel.android.vcelibrary.VQuestion1;
import com.selmevel.android.vcelibrary.Vce;

public class ShowCaseStudyFragment extends DialogFragment {
	
	private static final String REF = "ref";
	/**
	 * Set only by setArguments or, after recreation, by onCreateDialog; onCreateView casts it by
	 * its type.
	 */
	private VQuestion q;
	
	/**
	 * Must be called before showing; the view code reads q. The reference is kept in the
	 * arguments, from which onCreateDialog finds q again when the dialog is recreated.
	 */
	protected void setArguments(VQuestion q, QReference ref) {
		this.q = q;
		Bundle args = new Bundle();
		args.putParcelable(REF, ref);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    if (savedInstanceState != null) {
	    	// A recreated fragment has no q field, so it is found again from the reference that
	    	// setArguments stored.
	    	q = ((QReference) getArguments().getParcelable(REF)).question(Vce.STATIC_IN_MEMORY);
	    }
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Context context = getDialog().getContext();
		
		// Get view and set relevant fields
		View v = inflater.inflate(R.layout.showexhibitsf, container, false);
		Point displayPxSize = VDisplay.getPxSize(context);
		// E.g. a 1080x1920 display gives a 972x1536 body.
		final int desiredW = (int)(0.9f * displayPxSize.x);
		final int desiredH = (int)(0.8f * displayPxSize.y);
		ImageView icon = (ImageView) v.findViewById(R.id.showvce_icon);
		icon.setBackgroundResource(R.drawable.icon_openbook);
		
		TextView title = (TextView) v.findViewById(R.id.alertdialog_title);
		// Type 0 reads the title from VQuestion0; any other type is read as VQuestion1.
		if(q.type() == 0) {
			title.setText(((VQuestion0)q).caseStudyTitle());
		} else {
			title.setText(((VQuestion1)q).caseStudyTitle());
		}
		title.setSelected(true);
		FrameLayout bodylayout = (FrameLayout) v.findViewById(R.id.showexhibitsf_bodylayout);
		
		// Fill in layout
		LinearLayout casestudyLl = new LinearLayout(context) {
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The body is forced to exactly the computed size whatever its parent allows, so
				// long text scrolls inside it.
				int desiredWSpec = MeasureSpec.makeMeasureSpec(desiredW, MeasureSpec.EXACTLY);
				int desiredHSpec = MeasureSpec.makeMeasureSpec(desiredH, MeasureSpec.EXACTLY);
				setMeasuredDimension(desiredWSpec, desiredHSpec);
				super.onMeasure(desiredWSpec, desiredHSpec);
			}
		};
		
		casestudyLl.setBackgroundColor(Color.WHITE);
		
		ScrollView casestudySv = new ScrollView(context);
		casestudySv.setVerticalScrollBarEnabled(false);
		casestudySv.setVerticalFadingEdgeEnabled(true);
		TextView casestudyTv = new TextView(context);
		// Makes links in the loaded text respond to taps.
		casestudyTv.setMovementMethod(LinkMovementMethod.getInstance());
		// Slightly narrower than the 0.9 body so the padded text fits inside it.
		RelativeLayout.LayoutParams casestudyTvLp = new RelativeLayout.LayoutParams((int)(0.89f * displayPxSize.x), RelativeLayout.LayoutParams.WRAP_CONTENT);
		casestudyTv.setLayoutParams(casestudyTvLp);
		casestudyTv.setPadding(6, 6, 6, 6);
		casestudyLl.addView(casestudySv);
		casestudySv.addView(casestudyTv);
		
		if(q.type() == 0) {
			// The text is filled later by VSpanned, which receives the body size.
			VSpanned.loadAsync(((VQuestion0)q).caseStudy(), casestudyTv, desiredW, desiredH);
		} else {
			VSpanned.loadAsync(((VQuestion1)q).caseStudy(), casestudyTv, desiredW, desiredH);
		}
		
		bodylayout.addView(casestudyLl);
		
		Button btnOk = (Button) v.findViewById(R.id.alertdialog_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		return v;
	}
	
}
