/*
 * Renders a point-on-picture question. While the question is being asked, it adds a button below
 * the description that opens a PointAndShootDialogFragment for the question. When the solution is
 * shown, it builds an explanation header whose picture marks the question's shoot area. The
 * picture is a mutable copy of the background with the area from x1,y1 to x2,y2 highlighted in
 * yellow and a pointer drawn over it. It is then enlarged by display density and capped at 80% of
 * the screen width. Each new view is placed below the id held in mLastId and then replaces it with
 * its own id.
 */
package com.selmevel.android.apluscommon.questions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import com.selmevel.android.vcelibrary.VQuestion3;

/** Show pointing on picture question on the screen
 * 
 *
 */
public class ShowQuestion3 extends ShowQuestion {
	ShowQuestion3(	boolean showSolution, //!< Show answer or ask question?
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
    	// The base layout runs first so that mLastId already names its last view when the button
    	// is placed below it.
    	super.showQuestionDescription();

		if (!mShowSolution) { // asking question
			
			View.OnClickListener btnOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Show Dialog
					PointAndShootDialogFragment d = new PointAndShootDialogFragment();
					VQuestion3 q = (VQuestion3) getQuestion();
					// This dialog receives only the question and its exam, setlet and question
					// numbers; the cast below requires mContext to be a FragmentActivity.
					d.setArguments(q, new QReference(mExamNr, mSetletNr, mQuestionNr));
					d.show(((FragmentActivity)mContext).getSupportFragmentManager().beginTransaction(), "dialog");
				}
			};

			// Button to open the point-and-shoot dialog
			Button btn = new Button(mContext);		
			btn.setTextColor(Color.WHITE);
			btn.setBackgroundResource(R.drawable.showquestions_button_dark);
			RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			btnLp.addRule(RelativeLayout.BELOW, mLastId);
			btnLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btn.setLayoutParams(btnLp);
			btn.setText(R.string.q3_point_and_shoot);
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
		VQuestion3 q = (VQuestion3) getQuestion();
		
		SpannableStringBuilder ret = new SpannableStringBuilder();

		int pos = 0;
		
		// The verdict is shown in green for a correct answer and dark red otherwise; in learning
		// mode it is skipped and pos stays 0.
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
		
        // This span covers only pos up to the current end; with SPAN_EXCLUSIVE_EXCLUSIVE, text
        // appended afterwards is not included.
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          
        VQuestion3.ShootArea area = q.shootArea();
        // corners of the shoot area
        int x1 = area.x1();
        int x2 = area.x2();
        int y1 = area.y1();
        int y2 = area.y2();
      	
		// Image displaying correct answers
      	Bitmap answer = q.background().copy(Bitmap.Config.ARGB_8888, true);
      	Canvas canvas = new Canvas(answer); // prepare canvas for drawing
		drawHighlightRect(canvas, Color.YELLOW, x1, y1, x2, y2);
		drawPointer(canvas, x1, y1, x2, y2);   

		float density = VDisplay.getDensity(mContext);

		// A 400 px wide image at density 1.5 becomes 600 px; on an 800 px screen the limit is 640,
		// so no further shrinking happens.
		if (density != 1)
			answer = Bitmap.createScaledBitmap(answer, (int)(answer.getWidth()*density), (int)(answer.getHeight()*density), true);
		
		int displayWidth = VDisplay.getPxSize(mContext).x;
		
		if (answer.getWidth() > 0.8f * displayWidth) {
			float scale = 0.8f * displayWidth / answer.getWidth();
			answer = Bitmap.createScaledBitmap(answer, (int)(answer.getWidth()*scale), (int)(answer.getHeight()*scale), true);
		}
		
		// The space character is replaced on screen by the ImageSpan picture and centered by the
		// alignment span.
		SpannableString imgSpan = new SpannableString(" ");
		imgSpan.setSpan(new ImageSpan(mContext, answer, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		imgSpan.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), imgSpan.length()-1, imgSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ret.append(imgSpan);	

		ret.append(nl);

		return ret;
	}  
}
