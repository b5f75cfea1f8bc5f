/*
 * Renders a drag-and-drop question. While the question is being asked, it adds a button below the
 * description that opens a SelectAndPlaceDialogFragment for the question. For the solution, it
 * builds an explanation header whose picture shows the correct placement. That picture is made by
 * blanking each choice rectangle on a copy of the background, then drawing the cropped choice
 * images onto the target rectangles that the answers name. Every new view is laid out below the id
 * held in mLastId and then stores its own id there.
 */
package com.selmevel.android.apluscommon.questions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion2;

import java.util.ArrayList;

/** Show drag-and-drop question on the screen
 * 
 *
 */
public class ShowQuestion2 extends ShowQuestion {
	ShowQuestion2(	boolean showSolution, //!< Show answer or ask question?
					boolean learningMode, //!< Is it learning session - start refresh thread correspondingly
					View layout, //!< Layout of (ScrollView of) currently visible fragment where to put question
					int position, //!< Current position in the list of questions of given size
					int examNr, int setletNr, int questionNr //!< Detailed path to question
				) { 
		super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);
	}	
	
    /** Function providing additional buttons*/
    @Override
    protected void showQuestionDescription() {
    	super.showQuestionDescription();

		if (!mShowSolution) { // asking question
			
			View.OnClickListener btnOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Show Dialog
					SelectAndPlaceDialogFragment d = new SelectAndPlaceDialogFragment();
					VQuestion2 q = (VQuestion2) getQuestion();
					// The QReference bundles the exam, setlet and question numbers for the dialog;
					// the cast just below requires mContext to be a FragmentActivity.
					d.setArguments(q, new QReference(mExamNr, mSetletNr, mQuestionNr), mContext);
					d.show(((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction(), "dialog");
				}
			};

			// Button to open the select-and-place dialog
			Button btn = new Button(mContext);		
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundResource(R.drawable.showquestions_button_dark);
			RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			btnLp.addRule(RelativeLayout.BELOW, mLastId);
			btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btn.setLayoutParams(btnLp);
			btn.setText(R.string.q2_select_and_place);
			btn.setOnClickListener(btnOnClickListener);
			mLastId = Utils.generateViewId();
			btn.setId(mLastId);
			mRll.addView(btn);
		}
    }
    	
	@Override
	/** Build header text for question's explanation
	 * 
	 * @return: SpannableStringBuilder making header of explanation like "You answer is: Correct"
	 */
	protected SpannableStringBuilder explanationHeader(boolean learningMode) {
		VQuestion2 q = (VQuestion2) getQuestion();
		
		SpannableStringBuilder ret = new SpannableStringBuilder();

		int pos = 0;
		
		// In learning mode the verdict is skipped and pos stays 0, so the size span set after the
		// answer label covers the header from its start.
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
	        // SPAN_EXCLUSIVE_EXCLUSIVE spans do not stretch over text appended later, which is why
	        // each section gets its own size span right after it is appended.
	        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        ret.setSpan(colorSpan, pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);	
	        pos = ret.length();

	        ret.append(nl);		
		}
		
		ret.append(mContext.getText( R.string.answer ));
        ret.append(nl);
		
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          
		// Image displaying correct answers
      	Bitmap image = q.background();
      	// Canvas draws only onto a mutable bitmap, so the background is copied as mutable
      	// ARGB_8888; the original image stays untouched and serves as the source for the crops
      	// below.
      	Bitmap answer = image.copy(Bitmap.Config.ARGB_8888, true);  
      	
		ArrayList<Bitmap> bitmapChoices = new ArrayList<Bitmap>();
		
		Canvas canvas = new Canvas(answer);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(Color.WHITE);
		// bitmapChoices gets exactly one entry per rectangle, with null for non-choice rectangles,
		// so its indices line up with the rectangle indices that answer ids refer to.
		for (VQuestion2.Rect rect : q.rects()) {
			if (rect.isChoice()) {
				int rectX = rect.x();
				int rectY = rect.y();
				int rectW = rect.w();
				int rectH = rect.h();
				canvas.drawRect(rectX, rectY, rectX+rectW, rectY+rectH, paint);
				
				// The crop comes from the original image, not from answer, so the white fill just
				// drawn does not end up inside the choice picture.
				Bitmap bm = Bitmap.createBitmap(image, rectX, rectY, rectW, rectH);
				bitmapChoices.add( bm );
			}
			else {
				bitmapChoices.add( null );
			}
		}
		
		for (int i=0; i<q.nrOfAnswers(); i++) {
			int answerId = q.answer(i);
			// A negative answer id leaves target rectangle i empty; otherwise the choice picture
			// with that index is drawn at the top-left corner of rectangle i.
			if (answerId >= 0) {
				canvas.drawBitmap(bitmapChoices.get(answerId), q.rect(i).x(), q.rect(i).y(), paint);
			}
		}

		float density = VDisplay.getDensity(mContext);

		// Scales the picture up by display density, e.g. 300x200 at density 2 becomes 600x400.
		if (density != 1)
			answer = Bitmap.createScaledBitmap(answer, (int)(answer.getWidth()*density), (int)(answer.getHeight()*density), true);
		
		int displayWidth = VDisplay.getPxSize(mContext).x;
		
		// Caps the width at 80% of the screen: on a 720 px wide screen the limit is 576, so scale
		// is 576/600 = 0.96 and 600x400 becomes 576x384.
		if (answer.getWidth() > 0.8f * displayWidth) {
			float scale = 0.8f * displayWidth / answer.getWidth();
			answer = Bitmap.createScaledBitmap(answer, (int)(answer.getWidth()*scale), (int)(answer.getHeight()*scale), true);
		}
		
		// The single space is a placeholder that the ImageSpan draws as the picture, centered by
		// the alignment span.
		SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answer, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), imgSpan.length()-1, imgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);	

		ret.append(nl);

		return ret;
	}  
}
