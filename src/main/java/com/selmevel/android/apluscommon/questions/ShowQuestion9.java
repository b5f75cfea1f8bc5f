/*
 * Renders a hot-area question: the user taps a picture to mark areas, and the solution view shows
 * which areas are correct. showQuestionInit scales the background once and keeps the bitmap and
 * the factor in fields. showQuestionContent and explanationHeader both read those fields, so they
 * rely on init having set them. Hot-area coordinates are in the unscaled image, so drawing
 * multiplies them by scale and touch points are divided by it. refreshImage redraws the marks from
 * the question's state after every touch and after a reset.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion9;

public class ShowQuestion9 extends ShowQuestion {
	/**
	 * Background scaled by showQuestionInit; every picture is drawn on a copy of it.
	 */
	private Bitmap background;
	/**
	 * Unscaled width and height of the question's background.
	 */
	private int desiredW, desiredH;
	/**
	 * Factor from original image coordinates to pixels of background.
	 */
	private float scale;
	
	ShowQuestion9(	boolean showSolution, //!< Show answer or ask question?
					boolean learningMode, //!< Is it learning session - start refresh thread correspondingly
					View layout, //!< Layout of (ScrollView of) currently visible fragment where to put question
					int position, //!< Current position in the list of questions of given size
					int examNr, int setletNr, int questionNr //!< Detailed path to question
	) {
		super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);
	}
	
    /** Prepare scaled background */
    @Override
    protected void showQuestionInit() {
    	VQuestion9 q = (VQuestion9) getQuestion();

		background = q.background();
		desiredW = background.getWidth();
		desiredH = background.getHeight();

		float density = VDisplay.getDensity(mContext);
		Point sizePx = VDisplay.getPxSize(mContext);
		// Example: density 2, a 1080x1920 screen and an 800x600 image give min(2, min(1.215,
		// 2.24)) = 1.215, so the bitmap becomes 972x729.
		scale = Math.min(density, Math.min(0.9f*sizePx.x/desiredW, 0.7f*sizePx.y/desiredH)); // fit into 90% of screen width and 70% of screen height, at most density
		// At a factor of exactly 1 the question's own bitmap is kept as is.
		if (scale != 1)
			background = Bitmap.createScaledBitmap(background, (int)(background.getWidth()*scale), (int)(background.getHeight()*scale), true);
    }

    /** Fill it with question's content
     * 
     */
    @Override
    protected void showQuestionContent() {
		// The interactive picture and the reset button exist only while asking; in solution mode
		// nothing is added here.
		if (!mShowSolution) { // asking question
			ImageView iv = new ImageView(mContext);
			iv.setScaleType(ImageView.ScaleType.FIT_START);
			iv.setImageBitmap(background); // Set initial image
			RelativeLayout.LayoutParams ivLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			ivLp.addRule(RelativeLayout.BELOW, mLastId);
			ivLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			iv.setLayoutParams(ivLp);
			mLastId = Utils.generateViewId();
			iv.setId(mLastId);
			// Interpret user interaction
			iv.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					VQuestion9 q = (VQuestion9) getQuestion();
					// Dividing by scale maps the touch point on the scaled picture back to
					// original image coordinates, e.g. x 486 at scale 1.215 gives 400.
					q.setUserAnswer((int)(event.getX()/scale), (int)(event.getY()/scale));
					refreshImage(iv);
					// Returning false means the listener does not consume the event.
					return false;
				}
			});				
			mRll.addView(iv);
			// Draws the initial marks from any answers already stored in the question.
			refreshImage(iv);

			setInstructionsButtonVisible(true);
			setResetButtonVisible(true, R.string.reset, R.drawable.icon_revert);
			mResetBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The confirmation cannot be cancelled: only Yes clears every user answer,
					// redraws the picture and shows a toast, while No just closes the dialog.
					new AlertDialog.Builder(mContext, R.style.Dialog_Alert)
					.setIcon(R.drawable.ic_dialog_alert )
					.setTitle( R.string.q9_help_title )
					.setMessage( R.string.q9_are_you_sure )
					.setCancelable( false )
					.setPositiveButton( R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							VQuestion9 q = (VQuestion9) getQuestion();
							q.removeAllUserAnswers();
							refreshImage(iv);	
							Toast.makeText(mContext, mContext.getText(R.string.q9_toast_all_answers_removed), Toast.LENGTH_SHORT).show();	
						}
					})
					.setNegativeButton( R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.show();
				}
			});				
		}
    }
	
	@Override
	/** Build header text for question's explanation
	 * 
	 * @return: SpannableStringBuilder making header of explanation like "You answer is: Correct"
	 */
	protected SpannableStringBuilder explanationHeader(boolean learningMode) {
		VQuestion9 q = (VQuestion9) getQuestion();
		
		SpannableStringBuilder ret = new SpannableStringBuilder();

		int pos = 0;
		
		if (!learningMode) { // Testing mode
	        ret.append(mContext.getText(R.string.showquestion_your_answer_is));
	        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), 0, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

	        pos = ret.length();
	        ForegroundColorSpan colorSpan;
	        if (q.isAnswerCorrect()) {
	        	ret.append(mContext.getText(R.string.showquestion_correct));
	        	colorSpan = new ForegroundColorSpan(Color.rgb(0, 128, 0));
	        }
	        else {
	        	ret.append(mContext.getText(R.string.showquestion_incorrect));
	        	colorSpan = new ForegroundColorSpan(Color.rgb(192, 0, 0));
	        }
	        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ret.setSpan(colorSpan, pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
	        pos = ret.length();

	        ret.append(nl);		
		}
		
		ret.append(mContext.getText( R.string.answer ));
        ret.append(nl);
		
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        	
        // The copy is taken from the already scaled background, so area corners are multiplied by
        // scale just as in refreshImage.
        Bitmap answer = background.copy(Bitmap.Config.ARGB_8888, true);		

		Canvas canvas = new Canvas(answer);	
		VQuestion9.HotAreas areas = q.hotAreas();
		VQuestion9.HotAreaAnswers answers = q.hotAreaAnswers();
		for (int i=0; i<areas.size(); i++) {
			VQuestion9.HotArea area = areas.get(i);
			// Areas flagged in hotAreaAnswers are drawn green and the rest light grey.
			if (answers.get(i))
				drawHighlightRect(canvas, Color.GREEN, (int)(area.x1()*scale), (int)(area.y1()*scale), (int)(area.x2()*scale), (int)(area.y2()*scale));
			else
				drawHighlightRect(canvas, Color.rgb(192, 192, 192), (int)(area.x1()*scale), (int)(area.y1()*scale), (int)(area.x2()*scale), (int)(area.y2()*scale));
		}

		int displayWidth = VDisplay.getPxSize(mContext).x;
		
		// The local scale here shadows the field and only shrinks the picture to 80% of the screen
		// width; the field keeps its value.
		if (answer.getWidth() > 0.8f * displayWidth) {
			float scale = 0.8f * displayWidth / answer.getWidth();
			answer = Bitmap.createScaledBitmap(answer, (int)(answer.getWidth()*scale), (int)(answer.getHeight()*scale), true);
		}

		SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answer, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), imgSpan.length()-1, imgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);	

		ret.append(nl);
		
		return ret;
	}
	
	/** Refresh ImageView; Shows highlight areas (clicked). 
	 * 
	 * */
	protected void refreshImage(ImageView iv) {
		VQuestion9 q = (VQuestion9) getQuestion();

		// Each refresh starts from a fresh copy of the scaled background, so marks from the
		// previous state do not build up.
		Bitmap back = background.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(back);	
		VQuestion9.HotAreas areas = q.hotAreas();
		for (int i=0; i<areas.size(); i++) {
			VQuestion9.HotArea area = areas.get(i);
			// Areas the user has selected are drawn near-black and the others light grey, the same
			// grey used for unmarked areas in the solution picture.
			if (q.userAnswer(i))
				drawHighlightRect(canvas, Color.rgb(16, 16, 16), (int)(area.x1()*scale), (int)(area.y1()*scale), (int)(area.x2()*scale), (int)(area.y2()*scale));
			else
				drawHighlightRect(canvas, Color.rgb(192, 192, 192), (int)(area.x1()*scale), (int)(area.y1()*scale), (int)(area.x2()*scale), (int)(area.y2()*scale));
		}
		iv.setImageBitmap(back);
	}        	

}
