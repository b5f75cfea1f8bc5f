package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

/**
 * Multiple-choice question.
 */
public final class VQuestion1 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 9017498849032507563L;

    private boolean mAllowShuffle;              // allow to shuffle choices - user is not forced to use it
    private transient int mShuffleSeed;         // random seed to keep the same shuffle once it has been chosen
    private boolean mCheckNrOfSel;              // check number of chooser and choice selections & don't allow correct answer otherwise
    private Choices mChoices;                   // all choices (possible answer options) for this question
								                // IMPORTANT: Answers are written by user on choices' tick boxes. This results in ANSWERED state for this question!
    private int mNrOfAnswers;                   // nr of possible/correct answers for this question
    private boolean mCaseStudyAvailable;        // is case study available for this question
    private VSpan mCaseStudy;                   // if so, put case study it into a separate place than choices
    private String mCaseStudyTitle;             // title

	/**
	 * Fields are read in stream order, so no read may be moved. The choices block must be fully
	 * parsed before the answers block starts.
	 */
	VQuestion1(Vce v, VBytes bytes, int questionNr) {
		super(v, bytes, questionNr);
        mQuestionType = 1;

        // - the question description block also holds the choices

        VBlock block = new VBlock(bytes);

        // question description
        mQuestionDescription = new VSpan(block);

        // retrieve all the choices from the block
        PrvChoices prvchoices = new PrvChoices(v, block);

        // done block processing
        block.close();

        // retrieve (correct) answers (letters)
        PrvAnswers prvanswers = new PrvAnswers(bytes);

        // retrieve nr of possible/correct answers for this question
        mNrOfAnswers = prvanswers.size();

        // question exhibits (if any)
        mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);

        // retrieve case study text
        int nrOfChoicesBefore = bytes.readInt();    // first we need original nr of choices not including CaseStudy and/or QuestionExplanation
                                                    // it is used to figure out nr of additional blocks
        if (nrOfChoicesBefore == prvchoices.size() - 2) {
            // The case study exists only when there are exactly two extra spans beyond the
            // original choices. It is always the first span.
            mCaseStudyAvailable = true;
            // Remove it first, so the explanation check below compares against the reduced size.
            // Example: 4 original choices and 6 spans give a case study, then 4 == 5 - 1 gives an
            // explanation.
            mCaseStudy = prvchoices.remove(0);
        }

        // question explanation (if any)
        if (nrOfChoicesBefore == prvchoices.size() - 1) {
            // With only one extra span (4 original, 5 spans), that span is always taken as the
            // explanation, never the case study. The explanation is always the last span.
            mQuestionExplanation = prvchoices.remove(prvchoices.size() - 1);
        }

        // choices
        mChoices = new Choices(prvchoices, prvanswers);

        // allow shuffle
        mAllowShuffle = bytes.readBoolean();

        // check nr of chooser/choice selections
        mCheckNrOfSel = bytes.readBoolean();

        // skip over Visual tag
        bytes.skip(1);

        // case study title
        mCaseStudyTitle = bytes.readString();
	}

    /**
     * @return Nr of choices (answer options)
     */
    public final int nrOfChoices() {
        return mChoices.size();
    }

    /**
     *
     * @return Choices object
     */
    public final Choices choices() {
        return mChoices;
    }

    /**
     *
     * @param i choice nr 0...{@link VQuestion1#nrOfChoices()} - 1
     * @return Choice object
     */
    public final Choice choice(int i) {
        return mChoices.get(i);
    }

    /**
     *
     * @return if case study is available for this question
     */
    public final boolean caseStudyAvailable() {
        return mCaseStudyAvailable;
    }

    /**
     *
     * @return Case study title, available for this question.
     */
    public final String caseStudyTitle() {
        return mCaseStudyTitle;
    }

    /**
     *
     * @return Case study, available for this question.
     */
    public final VSpan caseStudy() {
        // Callers get an empty span rather than null when there is no case study.
        return mCaseStudyAvailable ? mCaseStudy : new VSpan();
    }

    /**
     * @return Nr of possible/correct answers for this question
     */
    public final int nrOfAnswers() {
        return mNrOfAnswers;
    }

    /**
     *
     * @return Allow shuffle choices - users option to allow/disallow
     */
    public final boolean allowShuffle() {
        return mAllowShuffle;
    }

    /**
     *
     * @return Check number of chooser/choice selections
     * &don't allow correct answer otherwise
     */
    public final boolean checkNrOfSel() {
        return mCheckNrOfSel;
    }

    /**
     * Shuffle choices.
     * @param random Pseudo-random numbers' generator
     */
    @Override
    public void shuffleChoices(Random random) {
        // When shuffling is not allowed, the order, mChoiceNr and the seed are all left untouched.
        if (mAllowShuffle) {
            // remember initial order for restore purposes
            for (int i = 0; i < mChoices.size(); i++) {
                Choice c = mChoices.get(i);
                // mChoiceNr records the position before shuffling, so saveState can sort the
                // choices back into this order.
                c.mChoiceNr = i;
            }
            // shuffle using user, provided randomizer
            if (mShuffleSeed == 0) {
                // The seed is chosen only while mShuffleSeed is 0, then reused. It is transient,
                // so default serialization does not keep it.
                mShuffleSeed = random.nextInt() + 1;
            }
            // A fresh Random with the same seed over the same starting order and size always gives
            // the same permutation.
            Collections.shuffle(mChoices, new Random(mShuffleSeed));
        }
    }
    
    /**
     * @return true if all user chosen checkbox choices match the correct answers.
     */
    @Override
    public final boolean isAnswerCorrect() {
    	// Every choice must match in both directions: correct ones ticked and wrong ones unticked.
    	// A question with no choices counts as correct.
    	for (Choice c : mChoices) {
    		if (c.isCorrectAnswer() != c.isUserChoice()) {
    			return false;
    		}
    	}
        
    	return true;
    }
    
    @Override
    void saveState(ObjectOutputStream out) throws IOException {
    	// save common state
    	super.saveState(out);
    	
    	// temporarily restore choices order to the initial.
    	// on restore time, VQuestion1 constructor will initialise them in the old order,
    	// but we still should be able to restore user choices properly.
    	
    	if (mShuffleSeed != 0) {

    		// Orders choices by their recorded pre-shuffle position.
    		class ChoicesComparator implements Comparator<Choice> {
				@Override
				public int compare(Choice lhs, Choice rhs) {
					return ((Integer)lhs.mChoiceNr).compareTo(Integer.valueOf(rhs.mChoiceNr));
				}
			}

    		// After saving, the list stays in this restored order; it is not shuffled again here.
    		Collections.sort(mChoices, new ChoicesComparator());
    	}
    	
    	// store user choices, but only booleans, do not store choices texts
		for (Choice c : mChoices) {
			// Exactly one boolean per choice, in the initial order. restoreState reads them back
			// by position, so the count and order must match.
			out.writeBoolean(c.mIsUserChoice);
		}
    }
    
    @Override
    void restoreState(ObjectInputStream in) throws IOException {
       	// call common restore
    	super.restoreState(in);
    	
    	// restore user choices (at the moment it is assumed they are in
    	// the initial sequence)
    	for (Choice c : mChoices) {
    		// This relies on the list having the same length and initial order that the
    		// constructor builds.
    		c.mIsUserChoice = in.readBoolean();
    	}
    }
    
    // nested class declarations
    
    /**
     * Choice (tick box, or possible chooser) for VQuestion type 1, single and multiple-choice question
     */
    public class Choice implements Serializable {
		private static final long serialVersionUID = 7900107597741438990L;

		private final VSpan mText;          // choice text
        private boolean mIsCorrectAnswer;   // is correct choice selection
		private transient int mChoiceNr;    // initial choice position - used to restore initial sequence before saving state
        private boolean mIsUserChoice;      // has user chosen the choice

        private Choice(VSpan text) {
            mText = text;
        }

        /**
         * @return VSpan text
         */
        public final VSpan text() {
            return mText;
        }

        /**
         *
         * @return true for correct answer.
         */
        public final boolean isCorrectAnswer() {
            return mIsCorrectAnswer;
        }

        /**
         *
         * @return true if it is user checked choice.
         */
        public final boolean isUserChoice() {
            return mIsUserChoice;
        }

        /**
         * Set user choice.
         * @param val Is it chosen by user, or not.
         */
        public final void setUserChoice(boolean val) {
            mIsUserChoice = val;
            // IMPORTANT
            VQuestion1.this.mIsAnswered = true;
        }
    }

    /**
     * Array of all possible choices (answer options) of given Question.
     */
	public class Choices extends ArrayList<Choice> implements Serializable {
		private static final long serialVersionUID = 475730167303657723L;

        private Choices(PrvChoices prvchoices, PrvAnswers prvanswers) {
            super(prvchoices.size());
            for (VSpan s : prvchoices) {
                Choice c = new Choice(s);
                super.add(c);
            }
            for(int i : prvanswers) {
                // Letters outside the choice range are ignored. Duplicate letters just set the
                // same flag again.
                if (i >= 0 && i < super.size()) {
                    super.get(i).mIsCorrectAnswer = true;
                }
            }
        }
    }

    
    // nested private class declarations

    private class PrvChoices extends ArrayList<VSpan> implements Serializable {
        private static final long serialVersionUID = 4234572191562369174L;
		/**
		 * The last 4 bytes of the block are not choice data, so parsing stops before them.
		 */
		private PrvChoices(Vce v, VBlock block) {
			// read choices until the last 4 bytes of the block
			while (block.position() < block.length() - 4) {
				// read choice as VSpan
				VSpan c = new VSpan(block);
				
				// add it
           		super.add(c);
			}
        }
    }
    
    private class PrvAnswers extends ArrayList<Integer> implements Serializable {
        private static final long serialVersionUID = 4409453816213513545L;
		private PrvAnswers(VBytes bytes) {
        	// answers are letters: 'A' is choice 0
        	VBlock block = new VBlock(bytes);
        	// Every byte is one answer letter. Example: 'C' - 'A' = 2, the third choice.
        	// Out-of-range and duplicate letters are still counted in mNrOfAnswers.
        	while(block.position() < block.length())
        		super.add(Integer.valueOf(block.readByte() - 'A'));
        	block.close();
        }
    }
}
