/*
 * Shows a select-and-place question in a dialog where the user drags answers between areas of a
 * background picture. setArguments prepares a scaled background with every choice area painted
 * white, cuts the original pixels of each choice area into a bitmap list, and computes the scale;
 * it must run before the view is built. onCreateView stacks one ImageView per question rect over
 * that background. Each one repaints itself on every global layout from its rect's user answer and
 * from the selected and invalid rect ids. The touch and drag listeners change those ids and the
 * answers, then request layout to trigger that repaint.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion2;
import com.selmevel.android.vcelibrary.VQuestion2.Rect;
import com.selmevel.android.vcelibrary.Vce;

import java.util.ArrayList;

public class SelectAndPlaceDialogFragment extends DialogFragment {
	
	/**
	 * Copy of the question background with choice areas whitened, then scaled by scale; if scaling
	 * throws, the unscaled copy is kept.
	 */
	private Bitmap background;
	/**
	 * One entry per rect in q.rects() order, null for non-choice rects, so a user answer used as a
	 * rect index finds the bitmap to draw.
	 */
	private ArrayList<Bitmap> bitmapChoices;
	/**
	 * Unscaled background size in pixels; onMeasure multiplies these by scale.
	 */
	private int desiredW, desiredH;
	/**
	 * Factor from background pixels to screen pixels, shared by the layout size and every rect
	 * view's size and position.
	 */
	private float scale;
	
	private static final String REF = "ref";
	private VQuestion2 q;
	
	/**
	 * Must run before the fragment is shown, because the view code reads every field set here. The
	 * reference is kept in the arguments, from which onCreateDialog runs this again when the dialog
	 * is recreated.
	 */
	public void setArguments(VQuestion2 q, QReference ref, Context context) {
		this.q = q;
		Bundle args = new Bundle();
		args.putParcelable(REF, ref);
		setArguments(args);
		bitmapChoices = new ArrayList<Bitmap>();
		
		// Modify background by covering choices with white rects
		Bitmap back = q.background();
		background = back.copy(Config.ARGB_8888, true);
		Canvas c = new Canvas(background);
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL_AND_STROKE);
		p.setColor(Color.WHITE);
		for(Rect rect: q.rects()) {
			if(rect.isChoice()) {
				int rectX = rect.x();
				int rectY = rect.y();
				int rectW = rect.w();
				int rectH = rect.h();
				c.drawRect(rectX, rectY, rectX + rectW, rectY + rectH, p);
				// Cut from the untouched original, since the copy being drawn on already has this
				// area whitened.
				Bitmap bm = Bitmap.createBitmap(back, rectX, rectY, rectW, rectH);
				bitmapChoices.add(bm);
			} else {
				bitmapChoices.add(null);
			}
		}
		desiredW = background.getWidth();
		desiredH = background.getHeight();
		
		float density = VDisplay.getDensity(context);
		Point sizePx = VDisplay.getPxSize(context);
		// Never exceeds density and fits 90% of screen width and 70% of height, e.g. density 2,
		// screen 1080x1920, background 800x600: min(2, min(1.215, 2.24)) = 1.215.
		scale = Math.min(density, Math.min(0.9f * sizePx.x / desiredW, 0.7f * sizePx.y / desiredH));
		if(scale != 1) {
			try {
				background = Bitmap.createScaledBitmap(background, (int)(background.getWidth() * scale),
						(int)(background.getHeight() * scale), true);
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Source rect index and the answer it holds, recorded when a drag starts and read by the drop
	 * handler.
	 */
	private int rectIdDroppedFrom;
	private int answerIdBeingDragged;
	/**
	 * Rect index drawn with a red frame, or -1 for none.
	 */
	private int selectedRectId = -1;
	/**
	 * Rect index drawn with a red cross as a drop target of the wrong group, or -1 for none; the
	 * frame helpers keep at most one of the two set.
	 */
	private int invalidRectId = -1;
	/**
	 * requestLayout fires the global layout listeners, which redraw the rect views with the new
	 * frame state.
	 */
	private void showFrame(View v) {
		selectedRectId = (Integer)v.getTag();
		invalidRectId = -1;
		v.requestLayout();
	}
	private void hideFrame(View v) {
		selectedRectId = -1;
		invalidRectId = -1;
		v.requestLayout();
	}
	private void invalidFrame(View v) {
		selectedRectId = -1;
		invalidRectId = (Integer)v.getTag();
		v.requestLayout();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    // Fields are not saved with the instance, so after recreation they are rebuilt from the
	    // stored reference before the view is created.
	    if (savedInstanceState != null) {
	    	QReference ref = getArguments().getParcelable(REF);
	    	setArguments((VQuestion2) ref.question(Vce.STATIC_IN_MEMORY), ref, getActivity());
	    }
	    return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		Context context = getDialog().getContext();
		
		// Get view and set relevant fields
		View v = inflater.inflate(R.layout.showexhibitsf, container, false);
		ImageView icon = (ImageView) v.findViewById(R.id.showvce_icon);
		icon.setBackgroundResource(R.drawable.icon_pen);
		TextView title = (TextView) v.findViewById(R.id.alertdialog_title);
		title.setText(R.string.q2_select_and_place);
		FrameLayout bodylayout = (FrameLayout) v.findViewById(R.id.showexhibitsf_bodylayout);
		
		// Fill in layout
		final RelativeLayout selectAndPlaceLayout = new RelativeLayout(context) {
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Adding 0.5 rounds to the nearest pixel, e.g. 800 * 1.215 = 972 gives 972.5,
				// truncated to 972.
				int desiredWSpec = MeasureSpec.makeMeasureSpec((int)(desiredW * scale + 0.5), MeasureSpec.EXACTLY);
				int desiredHSpec = MeasureSpec.makeMeasureSpec((int)(desiredH * scale + 0.5), MeasureSpec.EXACTLY);
				setMeasuredDimension(desiredWSpec, desiredHSpec);
				super.onMeasure(desiredWSpec, desiredHSpec);
			}
		};
		ImageView backgroundIv = new ImageView(context);
		backgroundIv.setImageBitmap(background);
		selectAndPlaceLayout.addView(backgroundIv);
		
		// Enable drags
		final View.OnTouchListener ivTouchListener = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showFrame(v);
				View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v) {
					
					private Paint paint = new Paint();
					
					@Override
					public void onDrawShadow(Canvas canvas) {
						super.onDrawShadow(canvas);
						paint.setStyle(Paint.Style.STROKE);
						paint.setColor(Color.RED);
						paint.setStrokeWidth(2);
						canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
					}
				};
				rectIdDroppedFrom = (Integer)v.getTag();
				// The answer is read from the source rect, and its group is what drop targets are
				// compared with.
				answerIdBeingDragged = q.rect(rectIdDroppedFrom).userAnswer();
				v.startDrag(null, shadowBuilder, null, 0);
				return true;
			}
		};
		
		// Enable drops
		View.OnDragListener ivDragListener = new View.OnDragListener() {
			
			@SuppressWarnings("incomplete-switch")
			@Override
			public boolean onDrag(View v, DragEvent event) {
				boolean result = false;
				switch(event.getAction()) {
				// Returning true here keeps this view receiving the rest of this drag's events.
				case DragEvent.ACTION_DRAG_STARTED:
					result = true;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					Rect rectEntered = q.rect((Integer)v.getTag());
					if(rectEntered.groupIndex() == q.rect(answerIdBeingDragged).groupIndex()) {
						showFrame(v);
					} else {
						invalidFrame(v);
					}
					result = true;
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					hideFrame(v);
					result = true;
					break;
				// Every listening view receives ENDED, so all frames are cleared when a drag
				// finishes anywhere.
				case DragEvent.ACTION_DRAG_ENDED:
					hideFrame(v);
					result = true;
					break;
				// Only a target in the answer's group accepts the drop; otherwise result stays
				// false. In single-instance mode the source rect is emptied, so the answer moves
				// rather than being copied.
				case DragEvent.ACTION_DROP:
					Rect rectDropTo = q.rect((Integer)v.getTag());
					if(rectDropTo.groupIndex() == q.rect(answerIdBeingDragged).groupIndex()) {
						if(!q.multipleInstance()) q.rect(rectIdDroppedFrom).setUserAnswer(-1);
						rectDropTo.setUserAnswer(answerIdBeingDragged);
						result = true;
						break;
					}
				}
				return result;
			}
		};
		
		// Each view's tag is its rect index, which the frame helpers and listeners use to map a
		// view back to its rect.
		for(int i = 0; i < q.nrOfRects(); i++) {
			final Rect rect = q.rect(i);
			final ImageView ivrect = new ImageView(context);
			ivrect.setTag(i);
			ivrect.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
				
					private Paint paint = new Paint();
				
					@Override
					public void onGlobalLayout() {
						Bitmap bm;
						// A user answer below zero, or one pointing at a non-choice rect, gets a
						// transparent bitmap of the rect's scaled size.
						if(rect.userAnswer() >= 0 && bitmapChoices.get(rect.userAnswer()) != null) {
							bm = Bitmap.createScaledBitmap(bitmapChoices.get(rect.userAnswer()),
									(int)(rect.w() * scale + 0.5),
									(int)(rect.h() * scale + 0.5),	true);
						} else {
							bm = Bitmap.createBitmap((int)(rect.w() * scale + 0.5), (int)(rect.h() * scale + 0.5), Config.ARGB_8888);
							bm.eraseColor(Color.TRANSPARENT);
						}
						// The frame is drawn onto this freshly made bitmap, so no stale marks
						// remain from earlier layouts.
						if((Integer)ivrect.getTag() == selectedRectId) {
							Canvas canvas = new Canvas(bm);
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(Color.RED);
							paint.setStrokeWidth(2);
							canvas.drawRect(0, 0, bm.getWidth(), bm.getHeight(), paint);
						}
						if((Integer)ivrect.getTag() == invalidRectId) {
							Canvas canvas = new Canvas(bm);
							paint.setStyle(Paint.Style.STROKE);
							paint.setColor(Color.RED);
							paint.setStrokeWidth(2);
							paint.setAntiAlias(true);
							paint.setStrokeCap(Paint.Cap.ROUND);
							canvas.drawLine(0, 0, bm.getWidth(), bm.getHeight(), paint);
			    			canvas.drawLine(bm.getWidth(), 0, 0, bm.getHeight(), paint);
			    		}
						ivrect.setImageBitmap(bm);
						ivrect.setX(rect.x() * scale);
						ivrect.setY(rect.y() * scale);
						// The role is decided again on each layout: in multiple-instance mode
						// choice rects are sources that can be copied any number of times, while
						// in single-instance mode any filled rect is a source; every other rect is
						// a drop target.
						if((q.multipleInstance() && rect.isChoice()) || (!q.multipleInstance() && rect.userAnswer() >= 0)) {
							ivrect.setOnTouchListener(ivTouchListener);
							ivrect.setOnDragListener(null);
						} else {
							ivrect.setOnTouchListener(null);
							ivrect.setOnDragListener(ivDragListener);
						}
					}
				});
			selectAndPlaceLayout.addView(ivrect);
		}
		
		bodylayout.addView(selectAndPlaceLayout);
		
		// Apply standard buttons
		Button btnOk = (Button) v.findViewById(R.id.alertdialog_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Apply 'zoom' button if appropriate
		if(Utils.zoomableImages) {
			Button btnZoom = (Button) v.findViewById(R.id.alertdialog_zoom);
			btnZoom.setVisibility(View.VISIBLE);
			ImageView zoomSep = (ImageView) v.findViewById(R.id.alertdialog_zoomsep);
			zoomSep.setVisibility(View.VISIBLE);
			btnZoom.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Zoom does nothing when the question has no background image name.
					if(q.backgroundImageName() != null) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						ShowImageFragment d = new ShowImageFragment();
						d.setArguments(q.backgroundImageName());
						d.show(fm.beginTransaction(), "dialog");
					}
				}
			});
		}
		
		// Apply 'Reset' button
		Button btnReset = (Button) v.findViewById(R.id.alertdialog_reset);
		btnReset.setVisibility(View.VISIBLE);
		ImageView okSep = (ImageView) v.findViewById(R.id.alertdialog_oksep);
		okSep.setVisibility(View.VISIBLE);
		btnReset.setOnClickListener(new View.OnClickListener() {
			
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            switch (which){
		            case DialogInterface.BUTTON_POSITIVE:
		                // Clearing the answers and then requesting layout makes every rect view
		                // repaint as empty and reassign its listeners.
		                q.rects().resetUserAnswers();
		                selectAndPlaceLayout.requestLayout();
		                break;
		            case DialogInterface.BUTTON_NEGATIVE:
		                break;
		            }
		        }
		    };
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context, R.style.Dialog_Alert)
		        .setIcon(R.drawable.ic_dialog_alert)
		        .setTitle(R.string.q2_select_and_place)
		        .setMessage(R.string.q2_are_you_sure)
		        .setCancelable(false)
		        .setPositiveButton(R.string.yes, onClickListener)
		        .setNegativeButton(R.string.no, onClickListener)
		        .show();
			}
		});
		
		return v;
	}
	
}
