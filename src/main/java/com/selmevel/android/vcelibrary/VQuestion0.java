/*
 * Parses a single-answer multiple-choice question: one block holds the description and candidate
 * spans, a second holds the letter of the correct answer, and exhibits, a choice count, a shuffle
 * flag and a case study title follow in the stream. The choice count decides whether the first
 * span is a case study and the last an explanation. Selection, shuffling and state saving all work
 * on the same Choices list, whose order shuffleChoices changes and saveState sorts back.
 */
package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public final class VQuestion0 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 8931242090809169079L;
	private boolean mCaseStudyAvailable;
	private VSpan mCaseStudy;
	private final VQuestion0.Choices mChoices;
	private final boolean mAllowShuffle;
	private String mCaseStudyTitle;
	private transient int mShuffleSeed;

	VQuestion0(Vce v, VBytes bytes, int questionNr) {
		super(v, bytes, questionNr);
		mQuestionType = 0;
		VBlock array = new VBlock(bytes);
		{
			this.mQuestionDescription = new VSpan(array);
			PrvChoices prvchoices = new PrvChoices(v, array);
			array.close();
			// An empty answer block leaves index 0, so the first choice is marked correct; the
			// letter 'C' gives 2.
			int prvanswer = 0;
			array = new VBlock(bytes);
			if (array.length() > 0) { // Block may be empty; otherwise it holds
										// the letter of the correct answer
				prvanswer = array.readByte() - 'A';
			}
			array.close();

			mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);
			int nrOfChoices = bytes.readInt();
			// With five spans and nrOfChoices 3, 3 == 5 - 2 removes the first span as the case
			// study; four spans remain and 3 == 4 - 1 removes the last as the explanation, leaving
			// three choices.
			if (nrOfChoices == (prvchoices.size() - 2)) {
				mCaseStudyAvailable = true;
				this.mCaseStudy = prvchoices.remove(0);
			}
			if (nrOfChoices == (prvchoices.size() - 1)) { // nrOfChoices
															// doesn't include
															// explanation
				super.mQuestionExplanation = prvchoices.remove(prvchoices.size() - 1);
			}
			mChoices = new Choices(prvchoices, prvanswer);
			this.mAllowShuffle = bytes.readBoolean();
			bytes.skip(2);
			mCaseStudyTitle = bytes.readString();
		}
	}

	/**
	 * 
	 * @return Number of choices in this question.
	 */
	public final int nrOfChoices() {
		return mChoices.size();
	}

	/**
	 * 
	 * @return Set of choices for this question.
	 */
	public final Choices choices() {
		return mChoices;
	}

	/**
	 * 
	 * @param i
	 *            Choice nr (starting with 0).
	 * @return Choice with nr i.
	 */
	public final Choice choice(int i) {
		return mChoices.get(i);
	}

	public final boolean caseStudyAvailable() {
		return mCaseStudyAvailable;
	}

	public final String caseStudyTitle() {
		return mCaseStudyTitle;
	}

	public final VSpan caseStudy() {
		if (mCaseStudyAvailable) {
			return mCaseStudy;
		} else {
			return new VSpan();
		}
	}

	/**
	 * 
	 * @return Boolean header flag indicating whether user selections should be
	 *         shuffled.
	 */
	public final boolean allowShuffle() {
		return mAllowShuffle;
	}

	@Override
	public void shuffleChoices(Random seed) {
		if (mAllowShuffle) {
			// Each choice stores its current position before the shuffle, so saveState can sort
			// the list back to this order.
			for (int i = 0; i < this.mChoices.size(); i++) {
				Choice c = mChoices.get(i);
				c.mChoiceNr = i;
			}
			// A seed of 0 means none has been drawn; once set, later calls rebuild Random from it.
			// The field is transient, so a deserialized question draws a new seed.
			if (mShuffleSeed == 0) {
				mShuffleSeed = seed.nextInt() + 1;
			}
			Collections.shuffle(mChoices, new Random(mShuffleSeed));
		}
	}

	@Override
	public final boolean isAnswerCorrect() {
		// True only when every choice's user flag equals its correct flag; an empty list counts as
		// correct.
		boolean ret = true;
		for (VQuestion0.Choice ch : mChoices) {
			if (ch.mIsCorrectAnswer != ch.mIsUserChoice) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	@Override
	void saveState(ObjectOutputStream out) throws IOException {
		super.saveState(out);
		// Runs only after a seed has been drawn, and leaves mChoices in the sorted order;
		// restoreState reads the flags back in the list's current order.
		if (mShuffleSeed != 0) {
			Collections.sort(mChoices, new Comparator<Choice>() {
				@Override
				public int compare(Choice lhs, Choice rhs) {
					return Integer.valueOf(lhs.mChoiceNr).compareTo(rhs.mChoiceNr);
				}
			});
		}
		for (Choice c : mChoices) {
			out.writeBoolean(c.mIsUserChoice);
		}
	}

	@Override
	void restoreState(ObjectInputStream in) throws IOException {
		super.restoreState(in);
		for (Choice c : mChoices) {
			c.mIsUserChoice = in.readBoolean();
		}
	}

	public class Choice implements Serializable {
		private static final long serialVersionUID = 3906993310528460690L;
		private final VSpan mText;
		private boolean mIsCorrectAnswer;
		private boolean mIsUserChoice;
		private transient int mChoiceNr;

		private Choice(VSpan text) {
			super();
			this.mText = text;
		}

		public final VSpan text() {
			return mText;
		}

		public final boolean isCorrectAnswer() {
			return mIsCorrectAnswer;
		}

		public final boolean isUserChoice() {
			return mIsUserChoice;
		}

		public final void setUserChoice() {
			// All flags are cleared first, so at most one choice is selected at a time.
			for (VQuestion0.Choice ch : mChoices) {
				ch.mIsUserChoice = false;
			}
			this.mIsUserChoice = true;
			mIsAnswered = true;
		}
	}

	public class Choices extends ArrayList<Choice> implements Serializable {
		private static final long serialVersionUID = 1817656524364193687L;

		private Choices(PrvChoices prvchoices, int prvanswer) {
			super(prvchoices.size());
			for (int i = 0; i < prvchoices.size(); i++) {
				Choice c = new Choice(prvchoices.get(i));
				super.add(c);
			}
			// An out-of-range index, such as 'E' with four choices, gives 4 and marks no choice
			// correct, so any selection makes the answer wrong.
			if (prvanswer >= 0 && prvanswer < super.size()) {
				super.get(prvanswer).mIsCorrectAnswer = true;
			}
		}
	}

	private class PrvChoices extends ArrayList<VSpan> implements Serializable {
		private static final long serialVersionUID = -8429711252742924926L;

		private PrvChoices(Vce v, VBlock array) {
			// Prepare choices in the array for now, transform them to fields
			// later.
			while (array.position() < array.length() - 4) { // While more spans
															// available
				VSpan c = new VSpan(array);
				if (c.slices().size() > 0) {
					super.add(c);
				}
			}
		}
	}
}
