/*
 * Shows one page of a question set as a fragment. onCreate reads the exam, setlet and question
 * numbers and the page position from the arguments, then works out which kind of page this is.
 * onCreateView inflates the layout, fills the title row and the mark star, and hands the layout to
 * a helper chosen by that kind. Every question lookup goes through the in-memory Vce, so no view
 * is returned when it is not loaded. In a testlet exam the first two positions are setlet pages,
 * not questions.
 */
package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.common.Utils;
import com.selmevel.android.common.VDisplay;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.Vce;

public class ShowQuestionsFragment extends Fragment {

    protected Context mContext;
    protected View mLayout;
    
    private int mSize;	//  Number of questions in set
    private boolean mIsShowingTestletExam;
    protected int mPosition;	//  Position of this question in set
    private static final int PORTRAIT_MINWIDTH = 640;	// if smaller than this, question title does not show star text
    protected boolean mLearningMode;

    protected int mExamNr;
    protected int mSetletNr;
    protected int mQuestionNr;
    /**
     * Returns null when no Vce is loaded, or when a testlet exam is at position 0 or 1, because
     * those pages show the setlet instead of a question. The condition reduces to "testlet and
     * position at most 1". Case-study exams keep their questions inside setlets, so the setlet
     * number is part of the lookup path only then.
     */
    protected VQuestion getQuestion() {
    	Vce vce = Vce.STATIC_IN_MEMORY;
    	if (vce == null) return null;
    	boolean casestudy = vce.isCaseStudyBased();
    	if (mIsShowingTestletExam && 
    			! (mIsShowingTestletExam && mPosition > 1)) return null;
		return (casestudy) ?
	    		vce.exam(mExamNr).setlet(mSetletNr).question(mQuestionNr) :
	    		vce.exam(mExamNr).question(mQuestionNr);
    }
    
    /**
     * Holds -2 or -1 for the two testlet setlet pages, otherwise the question's own type.
     * onCreateView uses it to set up the star and to pick the helper.
     */
    protected int mQuestionType;
    private int getQuestionType() {
    	// Maps position 0 to -2 (the setlet description text) and position 1 to -1 (the setlet
    	// study tabs). Any later testlet position reads the question's type, so getQuestion must
    	// not return null there.
    	if (mIsShowingTestletExam && mPosition < 2) {
    		return mPosition - 2;
    	}
    	VQuestion q = getQuestion();
    	return q.type();
    }
    
    /**
     * Set when the arguments ask for the answer or when learning mode is on, so learning mode
     * shows solutions.
     */
    protected boolean mShowSolution;

    @Override
    public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         // A missing key reads as 0 or false, so a page without arguments for position and size
         // looks like the first page of an empty set.
         Bundle args = getArguments();
         mExamNr = args.getInt("examNr");
         mSetletNr = args.getInt("setletNr");
         mQuestionNr = args.getInt("questionNr");
         mSize = args.getInt("size");
         mIsShowingTestletExam = args.getBoolean("isTestlet",false);
         mPosition = args.getInt("position") ;
         mLearningMode = args.getBoolean("options_alwayswithsolution",false);
         mShowSolution = (args.getBoolean("showAnswer",false) || mLearningMode);
         Vce vce = Vce.STATIC_IN_MEMORY;
         // The type is only read when a Vce is loaded. Otherwise mQuestionType stays 0, and
         // onCreateView returns no view anyway.
         if (vce != null) {
        	 mQuestionType = getQuestionType();
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                     Bundle savedInstanceState) {

        // Create, or inflate the Fragment's UI, and return it.
        mLayout = inflater.inflate(R.layout.showquestionsf, container, false);
        
        if (Utils.FREE_VERSION) {
        	mLayout.findViewById(R.id.showquestions_demo_back).setVisibility(View.VISIBLE);
        }
        
        // The context is taken from the container, so a parent view must be passed in here.
        mContext = container.getContext();

        TextView TitleTv1 = (TextView) mLayout.findViewById(R.id.showquestion_title1);
        TextView TitleTv2 = (TextView) mLayout.findViewById(R.id.showquestion_title2);
        ImageView TitleIv = (ImageView) mLayout.findViewById(R.id.showquestion_icon);

        Vce vce = Vce.STATIC_IN_MEMORY;
        // Returns no view when no exam data is loaded. The title views above have been looked up
        // but are left unfilled.
        if (vce == null) return null;
        VQuestion q = getQuestion();

        // Testlet pages are titled with the setlet. Other pages show the exam name and the
        // question number counted from 1, e.g. nr 4 gives Q5. In that branch q must not be null.
        if (mIsShowingTestletExam) {
        	TitleTv1.setText(vce.exam(mExamNr).setlet(mSetletNr).title());
        } else {
        	TitleTv1.setText(vce.exam(mExamNr).name() + ", Q" + (q.nr() + 1));
        }
        // A size of 0 marks a case-study page. Otherwise the position is shown counted from 1, so
        // position 2 of 10 reads Item 3 of 10.
        if (mSize == 0) {
       		TitleTv2.setText(R.string.menu_show_casestudy);    		    		
        } else {
    		TitleTv2.setText("Item " + (mPosition + 1) + " of " + mSize);
        }
        
		if (mLearningMode) {
			TitleIv.setImageResource(R.drawable.icon_showexam_training);
		}
    
		Button markStar = (Button) mLayout.findViewById(R.id.showquestion_mark);
        // Gives this star a freshly generated id instead of the fixed id it has in the layout.
        markStar.setId(Utils.generateViewId());
    	int widthDp = VDisplay.getDpSize(mContext).x;
    	// The text label is only added at 640 dp width or more; a 600 dp screen shows the star
    	// icon alone.
    	if (widthDp >= PORTRAIT_MINWIDTH) {
			markStar.setText(R.string.showquestions_mark);
    	}
			
		// Setlet pages have no question to mark, so the star is hidden while still taking up its
		// space.
		if (mQuestionType < 0) {
			markStar.setVisibility(View.INVISIBLE);
		} else {
			// The tag carries the current mark state as a Boolean. The click handler flips it and
			// reads it back, so it must be set before any click.
			markStar.setTag(q.isMarked());
			if (q.isMarked()) {
				markStar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.btn_star_big_on,0,0,0);
			} else {
				markStar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.btn_star_big_off,0,0,0);
			}
			markStar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean isChecked;
					if ((Boolean) v.getTag())
						isChecked = false;
					else
						isChecked = true;
					v.setTag(isChecked);
					Button markStar = (Button) v;	
					if (isChecked) {
					markStar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.btn_star_big_on,0,0,0);
					} else {
					markStar.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.btn_star_big_off,0,0,0);
					}
				    // The question is looked up again on each click, and mark is only called when
				    // the stored state differs from the new one.
				    VQuestion q = getQuestion();
					if (q.isMarked() != isChecked) q.mark(isChecked);
				}
			});
		}

		// Each helper builds its content into mLayout from the same numbers and options. Type 6,
		// and any other value not listed, adds nothing, leaving only the title row.
		switch(mQuestionType) {
		case 0:
			new ShowQuestion0(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 1:
			new ShowQuestion1(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 2:
			new ShowQuestion2(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 3:
			new ShowQuestion3(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 4:
			new ShowQuestion4(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 5:
			new ShowQuestion5(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 7:
			new ShowQuestion7(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 8:
			new ShowQuestion8(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;
		case 9:
			new ShowQuestion9(mShowSolution, mLearningMode, mLayout, mPosition, mExamNr, mSetletNr, mQuestionNr);
			break;

		// The two setlet pages draw their content from the setlet itself, not from a question.
		case -1:
			new ShowSetletStudy(mLayout, vce.exam(mExamNr).setlet(mSetletNr).tabs());
			break;
		case -2:
			new ShowSetletText(mLayout, vce.exam(mExamNr).setlet(mSetletNr).description());
			break;
		default:
			break;
		}
		return mLayout;
    }

    /**
     * Child views are left out of the state before it is saved, so their view state is not kept
     * and onCreateView rebuilds them, while a view that stays keeps showing them. This relies on
     * mLayout having been set by onCreateView and being a ViewGroup.
     */
    @Override
    public void   onSaveInstanceState (Bundle outState) {
    	for (int i = 0; i < ((ViewGroup) mLayout).getChildCount(); i++)
    		((ViewGroup) mLayout).getChildAt(i).setSaveFromParentEnabled(false);
        super.onSaveInstanceState(outState);

    }

}
