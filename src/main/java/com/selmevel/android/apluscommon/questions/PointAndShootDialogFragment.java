/*
 * Lets the user answer a point-and-shoot question by touching a spot on the question's background
 * image, where a pointer marker is then drawn. setArguments(q, ref) must be called before showing;
 * if the fragment is recreated, onCreateDialog fetches q again through the stored reference.
 * onCreateView scales the image and pointer to fit the screen, stores touches in the question in
 * unscaled image pixels, and draws the pointer in scaled view pixels. An OK button dismisses the
 * dialog, an optional zoom button opens the full image, and a reset button clears the answer after
 * a confirmation.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion3;
import com.selmevel.android.vcelibrary.Vce;

public class PointAndShootDialogFragment extends DialogFragment {

	private static final String REF = "ref";
	private VQuestion3 q;
	
	/**
	 * Must be called before the dialog is shown; onCreateView reads q throughout. The reference is
	 * kept in the arguments, from which onCreateDialog finds q again when the dialog is recreated.
	 */
	public void setArguments(VQuestion3 q, QReference ref) {
		this.q = q;
		Bundle args = new Bundle();
		args.putParcelable(REF, ref);
		setArguments(args);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		if (savedInstanceState != null) {
			// A non-null saved state means the fragment was recreated and its q field is empty, so
			// the question is looked up again in the in-memory exam from the parcelled reference.
			q = (VQuestion3) ((QReference) getArguments().getParcelable(REF)).question(Vce.STATIC_IN_MEMORY);
		}
 		return dialog;
	}
	

	@Override
    public View onCreateView(final LayoutInflater inflater,
    		final ViewGroup container,
    		final Bundle savedInstanceState) {

    	final float scale;
    	final int desiredW;
    	final int desiredH;

		// A transparent window background leaves only the inflated layout visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    	final Context context = getDialog().getContext(); 
    	
		/* scale according to screensize */
    	Drawable dpointer = getResources().getDrawable(R.drawable.q3pointer);
    	final Bitmap bpointer = ((BitmapDrawable) dpointer).getBitmap();

        Bitmap background = q.background();
        
        // Adding one whole pointer size leaves half a pointer of room on every side of the image,
        // which matches the margins later set on backgroundIv.
        desiredW = background.getWidth() + bpointer.getWidth();
        desiredH = background.getHeight() + bpointer.getHeight();
    	
        /* scale such that it takes no more than 90% of the width and 70% of the height. 
		 * Never scale more than default density allows. */
    	float density = VDisplay.getDensity(context);
    	Point sizePx = VDisplay.getPxSize(context);
    	// For example, density 2, a 1080x1920 screen and a desired size of 500x400 give min(2,
    	// min(1.944, 3.36)) = 1.944.
    	scale = Math.min(density, Math.min(0.9f * sizePx.x / desiredW, 0.7f * sizePx.y / desiredH));
    	
    	/* scale bitmap as well */
    	if (scale != 1.0f) {
    		background = Bitmap.createScaledBitmap(background, (int) (background.getWidth() * scale), (int) (background.getHeight() * scale), true);
    	}
    	
    	/* the pointer bitmap is the real, non-scaled bitmap. Add
    	 * scaling factor. To prevent rounding: first scale with scaling factor, then divide by 2.0f */
		final int pointerHalfWidth = (int) (bpointer.getWidth() * scale / 2.f + 0.5);
    	final int pointerHalfHeight = (int) (bpointer.getHeight() * scale / 2.f + 0.5);
    	
    	final Bitmap bspointer = Bitmap.createScaledBitmap(bpointer, 
    			(int) (bpointer.getWidth() * scale + 0.5),
    			(int) (bpointer.getHeight() * scale + 0.5),
    			true);

    	View v = inflater.inflate(R.layout.showexhibitsf, container, false);

    	ImageView icon = (ImageView) v.findViewById(R.id.showvce_icon);
    	icon.setBackgroundResource(R.drawable.icon_pen);
    	TextView title = (TextView) v.findViewById(R.id.alertdialog_title);
    	title.setText(R.string.q3_point_and_shoot);

    	FrameLayout bodylayout = (FrameLayout) v.findViewById(R.id.showexhibitsf_bodylayout);
    	
		RelativeLayout ll = new RelativeLayout(context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The container gets an exact size equal to the scaled desired area, whatever the
				// parent offers, so a pointer placed at the image's edge still fits inside it.
				int desiredWSpec = MeasureSpec.makeMeasureSpec((int) (desiredW * scale + 0.5), MeasureSpec.EXACTLY);
				int desiredHSpec = MeasureSpec.makeMeasureSpec((int) (desiredH * scale + 0.5), MeasureSpec.EXACTLY);
				setMeasuredDimension(desiredWSpec, desiredHSpec);
				super.onMeasure(desiredWSpec, desiredHSpec);
			}
		};
		
		final ImageView pointerIv = new ImageView(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
				// The pointer position is recomputed from the stored answer on each draw,
				// converting image pixels back to view pixels, so a restored dialog shows the
				// saved answer. Because backgroundIv is offset by half a pointer, placing the
				// pointer's top-left at the answer puts its centre on the chosen image point.
				lp.leftMargin = (int) (q.getUserAnswerX() * scale) ;
				lp.topMargin = (int) (q.getUserAnswerY() * scale);
				setLayoutParams(lp); 
				super.onDraw(canvas);
		 	}
		};
		pointerIv.setImageBitmap(bspointer);
		if (q.isAnswered()) {
			pointerIv.setVisibility(View.VISIBLE);
		} else {
			pointerIv.setVisibility(View.INVISIBLE);			
		}

		ImageView backgroundIv = new ImageView(context);
		backgroundIv.setImageBitmap(background);
		backgroundIv.setAdjustViewBounds(true);

		/* pointerIv should go beyond the margins of backgroundIv */ 
		RelativeLayout.LayoutParams backgroundIvLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		backgroundIvLp.setMargins(pointerHalfWidth, pointerHalfHeight, pointerHalfWidth, pointerHalfHeight);
		backgroundIv.setLayoutParams(backgroundIvLp);
		
		backgroundIv.setOnTouchListener(new View.OnTouchListener() { 
		    
		    public boolean onTouch(View v, MotionEvent event) {
		        boolean ret = false;

		        float x = event.getX();
		        float y = event.getY();

		        // Touches are clamped into the image so the stored answer never leaves it: on a
		        // 300-pixel-wide view, a touch at 312 becomes 299 and one at -4 becomes 0.
		        if (x < 0) x = 0;
		        if (y < 0) y = 0;
		        if (x >= v.getWidth()) x = v.getWidth() - 1; 
		        if (y >= v.getHeight()) y = v.getHeight() - 1; 

		        // Masking with ACTION_MASK drops the pointer-index bits, so multi-touch actions
		        // still match these cases.
		        switch (event.getAction() & MotionEvent.ACTION_MASK) {
		            case MotionEvent.ACTION_DOWN:
						pointerIv.setVisibility(View.VISIBLE);
						/* get correctly scaled pixel */
						q.setUserAnswer((int) (x / scale + 0.5), (int) (y / scale + 0.5));
		        		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) pointerIv.getLayoutParams();
		        		lp2.leftMargin = (int) (x + 0.5);
		        		lp2.topMargin = (int) (y + 0.5);
		        		pointerIv.setLayoutParams(lp2);
		        		pointerIv.invalidate();
		        		
		    			/* prevent parent from stealing touch events from the graphical element */
		    			v.getParent().requestDisallowInterceptTouchEvent(true);
		            	// if you return "true", you _keep_ the event and it will never reach the parent!
		        		ret = true;
		                break;
      
		            case MotionEvent.ACTION_UP:
		            	/* reinstate touch events */
		    			v.getParent().requestDisallowInterceptTouchEvent(false);
		                break;
		                
		            case MotionEvent.ACTION_POINTER_DOWN:
		                break;
		                
		            case MotionEvent.ACTION_POINTER_UP:
		                break;
		                
		            case MotionEvent.ACTION_MOVE:
		        		// move
		    			q.setUserAnswer((int) (x / scale + 0.5),(int) (y / scale + 0.5));
		        		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) pointerIv.getLayoutParams();
		        		lp1.leftMargin = (int) (x + 0.5);
		        		lp1.topMargin = (int) (y + 0.5);
		        		pointerIv.setLayoutParams(lp1);
		        		pointerIv.invalidate();
		        		
		        		//indicate that we have handled this event!
		        		ret = true;
		                break;
		        }       
		       return ret;
		    }
		});
		
		ll.addView(backgroundIv);
		ll.addView(pointerIv);
		bodylayout.addView(ll);
		
		Button btnOk = (Button) v.findViewById(R.id.alertdialog_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
			
		});

		// The zoom button and its separator are shown only when Utils.zoomableImages is set. For a
		// question without a background image name, the button does nothing.
		if (Utils.zoomableImages) {
			Button btnZoom = (Button) v.findViewById(R.id.alertdialog_zoom);
			btnZoom.setVisibility(View.VISIBLE);
			ImageView zoomSep = (ImageView) v.findViewById(R.id.alertdialog_zoomsep);
			zoomSep.setVisibility(View.VISIBLE);
			btnZoom.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (q.backgroundImageName() != null) {
						FragmentManager fm = getActivity().getSupportFragmentManager();
						ShowImageFragment d = new ShowImageFragment();
						d.setArguments(q.backgroundImageName());
						d.show(fm.beginTransaction(), "dialog");
					}
				}
			});
		}

		Button btnReset = (Button) v.findViewById(R.id.alertdialog_reset);
		btnReset.setVisibility(View.VISIBLE);
		ImageView okSep = (ImageView) v.findViewById(R.id.alertdialog_oksep);
		okSep.setVisibility(View.VISIBLE);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The back key and outside taps cannot cancel the confirmation, so the user must
				// pick yes or no.
				new AlertDialog.Builder(context,R.style.Dialog_Alert)
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.q3_point_and_shoot)
				.setMessage(R.string.q3_are_you_sure)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, onClickListener)
				.setNegativeButton(R.string.no, onClickListener)
				.show();
								
			}

			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					// Only the yes button sets the answer to (0, 0) and hides the pointer; no
					// falls through to default and leaves the answer unchanged.
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						q.setUserAnswer(0, 0);
						pointerIv.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
					}
				}
			};
		});

		return v;
	}
}
