/*
 * Shows a free-text question as a spacer, a bold response label and an edit box, and builds an
 * explanation header that lists the accepted answers. The edit box starts with the stored user
 * answer and writes each change straight back to the question. When the solution is shown, the box
 * is disabled and its text turns green or red according to correctness. Each view is placed below
 * the id held in mLastId and then becomes the new mLastId.
 */
package com.selmevel.android.apluscommon.questions;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion8;

/** Show simple text question on the screen
 * 
 *
 */
public class ShowQuestion8 extends ShowQuestion {
	ShowQuestion8(	boolean showSolution, //!< Show answer or ask question?
					boolean learningMode, //!< Is it learning session - start refresh thread correspondingly
					View layout, //!< Layout of (ScrollView of) currently visible fragment where to put question
					int position, //!< Current position in the list of questions of given size
					int examNr, int setletNr, int questionNr //!< Detailed path to question
	) {
		super(showSolution, learningMode, layout, position, examNr, setletNr, questionNr);
	}
	
    /** Fill it with question's content
     * 
     */
    @Override
    protected void showQuestionContent() {
		VQuestion8 q = (VQuestion8) getQuestion();

		FrameLayout spacer = new FrameLayout(mContext);
		RelativeLayout.LayoutParams spacerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		spacerLp.addRule(RelativeLayout.BELOW, mLastId);
		spacer.setLayoutParams(spacerLp);
		mLastId = Utils.generateViewId();
		spacer.setId(mLastId);
		// The 18 px bottom padding keeps a gap between the content above and the response label.
		spacer.setPadding(0, 0, 0, 18);
		mRll.addView(spacer);

		TextView tv = new TextView(mContext);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setTextSize(VDisplay.textSizeMedium());
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		tvLp.addRule(RelativeLayout.BELOW, mLastId);
		tv.setLayoutParams(tvLp);
		tv.setText(R.string.q8_your_response);
		mLastId = Utils.generateViewId();
		tv.setId(mLastId);
		mRll.addView(tv);

		EditText et = new EditText(mContext);
		RelativeLayout.LayoutParams qlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		qlp.addRule(RelativeLayout.BELOW, mLastId);
		et.setHint(R.string.q8_text_hint);
		et.setLayoutParams(qlp);
		et.setTypeface(Typeface.SERIF);
		et.setTextSize(VDisplay.textSizeMedium());
		et.setFocusableInTouchMode(true);
		// The stored answer is filled in before the watcher is attached, so this initial text is
		// not written back to the question.
		et.setText(q.getUserAnswer());
		et.addTextChangedListener( new TextWatcher() {
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Every change replaces the question's user answer with the whole current text.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				VQuestion8 q = (VQuestion8) getQuestion();
				q.setUserAnswer(s.toString());
			}
		});
		mLastId = Utils.generateViewId();
		et.setId(mLastId);
		if (mShowSolution) {
			et.setEnabled(false);
			if (q.isAnswerCorrect())
				et.setTextColor(Color.rgb(0, 128, 0));
			else
				et.setTextColor(Color.RED);
		}
		mRll.addView(et);
		et.requestFocus();
    }
    
	@Override
	/** Build header text for question's explanation
	 * 
	 * @return: SpannableStringBuilder making header of explanation like "You answer is: Correct"
	 */
	protected SpannableStringBuilder explanationHeader(boolean learningMode) {
		VQuestion8 q = (VQuestion8) getQuestion();
		
		SpannableStringBuilder ret = new SpannableStringBuilder();

		int pos = 0;
		
		// In testing mode the verdict is shown in green (0,128,0) when correct and dark red
		// (192,0,0) otherwise; pos then points past it.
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
		
		// No line break follows the answer label here, so the accepted answers run on the same
		// line.
		ret.append(mContext.getText( R.string.answer ));
        
		// correct answers one by one, each in bold and enclosed in quotes
		for (int i=0; i<q.nrOfBlanks(); i++) {
        	ret.append("\""); 
			int bpos = ret.length();
			ret.append(q.blank(i));
			ret.setSpan(new StyleSpan(Typeface.BOLD), bpos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ret.append("\""); 
			ret.append(mContext.getText( R.string.q8_or ));
		}
		
		// remove tailing "or"
		ret.delete(ret.length()-mContext.getText( R.string.q8_or ).length(), ret.length());
		
        // The span starts at pos, so in testing mode the verdict keeps its own span and this one
        // covers the label, the quotes and the blanks.
        ret.setSpan(new AbsoluteSizeSpan(VDisplay.textSizeMedium(), true), pos, ret.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
     
        ret.append(nl);
        
        return ret;
	}
}
