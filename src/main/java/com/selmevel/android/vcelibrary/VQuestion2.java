package com.selmevel.android.vcelibrary;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Multiple choice, matching type of question, where user has to perform a correct match between
 * rectangles (answers) and rectangular areas on an image (choices).
 */
public final class VQuestion2 extends VQuestion implements Serializable {
	private static final long serialVersionUID = -856038156233652545L;

	private final Rects mRects;                         // all rectangles: choices and answers
    private final Answers mAnswers;                     // correct answers
	private final boolean mMultipleInstance;            // allows indicating choice options by several rectangular areas on an image
	private final String mBackgroundImageName;          // background image file name
	
	/**
	 * The read order is fixed by the stream: rects, answers, exhibits, description/explanation,
	 * tag, flag, then image.
	 */
	VQuestion2(Vce v, VBytes bytes, int questionNr) {
		super(v, bytes, questionNr);
        mQuestionType = 2;
        mRects = new Rects(bytes);
        mAnswers = new Answers(bytes);
        mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);

		readDescAndExp(v, bytes);

        // skip over Visual tag
        bytes.skip(1);
        
        // multiple instance
        mMultipleInstance = bytes.readBoolean();

        // Visual - background WINF image
		int len = bytes.readLen();
		
		mBackgroundImageName = VCache.saveCachedEncodedImage(bytes, len);
	}

    /**
     * @return Nr of rectangles (choice and possible answers) for this question.
     */
    public final int nrOfRects() {
    	return mRects.size();
    }

    /**
     *
     * @return Object encapsulating all user rectangles (choice and possible answers) for this question
     */
    public final Rects rects() {
        return mRects;
    }

    /**
     *
     * @param i rect nr
     * @return Rect object - choice or possible answer
     */
    public final Rect rect(final int i) {
        return mRects.get(i);
    }

    /**
     * @return Nr of possible answers (!) for this question
     */
    public final int nrOfAnswers() {
        return mAnswers.size();
    }

    /**
     *
     * @return Object encapsulating all possible answers (not choice) for this question
     */
    public final Answers answers() {
        return mAnswers;
    }

    /**
     *
     * @param i answer position 0..{@link VQuestion2#nrOfAnswers()} - 1
     * @return Answer at position 0..{@link VQuestion2#nrOfAnswers()} - 1
     */
    public final int answer(int i) {
        return mAnswers.get(i);
    }

    /**
     *
     * @return multiple instance or not.
     */
	public final boolean multipleInstance() {
        return mMultipleInstance;
    }
    
    /**
     *
     * @return File name to the background bitmap for this question.
     */
    public final String backgroundImageName() {
    	return mBackgroundImageName;
    }
    
    /**
     *
     * @return Background bitmap for this question.
     */
    public final Bitmap background() {
    	return VCache.getCachedImage(mBackgroundImageName);
    }
    
    /**
     * @return true if all user answers on answer rects match the correct answers.
     */
    @Override
    public final boolean isAnswerCorrect() {
    	// Answer i is compared with rect i, so answers are positional against the rect list. Only
    	// answer rects (type 2) are checked; choice rects are ignored.
    	for (int i = 0; i < mAnswers.size(); i++) {
    		Rect rect = mRects.get(i);   		
    		// mAnswers.get(i) is an Integer compared with an int, so it is unboxed and compared by
    		// value, not by reference.
    		if (mAnswers.get(i) != rect.mUserAnswer && rect.mChoiceOrAnswer == 2)
    			return false;
    	}
       	return true;
    }
    
    @Override
    void saveState(ObjectOutputStream out) throws IOException {
    	// save common state
    	super.saveState(out);
    	
    	// store user answers
		for (Rect r : mRects)
			out.writeInt(r.userAnswer());
    }
    
    @Override
    void restoreState(ObjectInputStream in) throws IOException {
       	// call common restore
    	super.restoreState(in);
    	   	
    	// restore user answers (in the same sequence as they were saved)
    	for (Rect r : mRects)
    		r.mUserAnswer = in.readInt();
    }
    
    // nested class declarations
    
    /**
     * Rect representing Choice or possible Answer.
     */
	public final class Rect implements Serializable {
		private static final long serialVersionUID = 1596071561550364460L;

		/**
		 * Only 1 and 2 are interpreted; isChoice() is true only for 1.
		 */
		private final byte mChoiceOrAnswer;             // 1 for choice, 2 for answer
		private final int mGroupIndex;                  // group the rect belongs to
        private final int mX, mY, mW, mH;               // rectangle position and size
        private int mUserAnswer;                        // user selected rect answer

        private Rect(VBlock block) {
            mChoiceOrAnswer = (byte)block.readByte();   // can be Rect as choice or Rect as answer
            mGroupIndex = block.readInt();
            int x1 = block.readInt();
            int y1 = block.readInt();
            int x2 = block.readInt();
            int y2 = block.readInt();
            mX = x1;
            mY = y1;
            // Corners are converted to a size. Example: x1 = 10, x2 = 50 gives mW = 40.
            mW = x2 - x1;
            mH = y2 - y1;
            // -1 means no answer yet.
            mUserAnswer = -1;
        }
        public final boolean isChoice() {
            return mChoiceOrAnswer == 1;
        }
        public final int groupIndex() {
        	return mGroupIndex;
        }
        public final int x() {
            return mX;
        }
        public final int y() {
            return mY;
        }
        public final int w() {
            return mW;
        }
        public final int h() {
            return mH;
        }
        /**
         *
         * @return answer - choice rectangle index
         */
        public final int userAnswer() {
        	return mUserAnswer;
        }

        /**
         * Set user answer. This sets ANSWERED state.
         * @param value Answer
         */
        public final void setUserAnswer(int value) {
            // Any call marks the question answered, including setting -1.
            mUserAnswer = value;

            // IMPORTANT
            VQuestion2.this.mIsAnswered = true;
        }
    }

    /**
     * Array of all possible answers of given question.
     */
    public final class Answers extends ArrayList<Integer> implements Serializable {
        private static final long serialVersionUID = -8034104046618096204L;
        private Answers(VBytes bytes) {
            super(0);
            VBlock block = new VBlock(bytes);
            int nrOfAnswers = block.readInt();
            // each answer takes 4 bytes of the block
            super.ensureCapacity((int) Math.min(nrOfAnswers, (block.length() - block.position()) / 4));
            // Reading stops at whichever comes first: the declared count or the end of the block.
            for(int i = 0; i < nrOfAnswers && block.position() < block.length(); i++) {
                Integer a = Integer.valueOf(block.readInt());
                super.add(a);
            }
            block.close();
        }
    }

    /**
     * Array of all user rectangles (choice and possible answers) for this question
     */
    public final class Rects extends ArrayList<Rect> implements Serializable {
        private static final long serialVersionUID = 8010443464904629048L;
        private Rects(VBytes bytes) {
            super(0);
            VBlock block = new VBlock(bytes);
            int nrOfRects = block.readInt();
            // each rect takes 21 bytes of the block
            super.ensureCapacity((int) Math.min(nrOfRects, (block.length() - block.position()) / 21));
            for(int i = 0; i < nrOfRects && block.position() < block.length(); i++) {
                Rect r = new Rect(block);
                // choices should have answers too
                if(r.isChoice() == true) {
               		// A choice rect's user answer is its own index in the list, so it always
               		// points to itself.
               		r.mUserAnswer = i;
               	}

                super.add(r);
            }
            block.close();
        }
        /**
         * Reset user answer to all currently known (possible) answers. Resets ANSWERED state too.
         */
        public final void resetUserAnswers() {
            // This mirrors the constructor: choice rects point to their own index, and answer
            // rects become -1.
            mIsAnswered = false;
            for(int i = 0; i < this.size(); i++) {
                Rect r = this.get(i);

                if(r.isChoice() == true) {
                	r.mUserAnswer = i;
                } else {
                	r.mUserAnswer = -1;
                }
            }
        }
    }
}
