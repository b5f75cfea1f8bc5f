package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

/**
 * Base class for Exam questions.
 * Type 0 (Multiple Choice/Single Answer) is implemented by {@link VQuestion0}.
 */
public class VQuestion implements Serializable {
	private static final long serialVersionUID = -8299135289281967009L;
	byte mQuestionType;
	final int mQuestionComplexity;
	boolean mIsAnswered;
	private final int mQuestionNr;
	private final int mQuestionSectionNr;
	VSpan mQuestionDescription;
	VSpan mQuestionExplanation;
	VExhibits mQuestionExhibits;
	private final Vce vce;
	/**
	 * Counters and the processing flag are not serialized with the object. The counters persist
	 * only through saveCounters and restoreCounters.
	 */
	transient int mCorrectCount;
	transient int mWrongCount;
	transient boolean mBeingProcessedFlag;
	private boolean mMarked;
	private String mUserNotes;
	int nrOfExhibits;

	/**
	 * Reads the header shared by all question types: section, complexity and exhibit count.
	 * Subclasses read the rest of the record after this.
	 */
	VQuestion(Vce v, VBytes bytes, int questionNr) {
		super();
		this.vce = v;
		mQuestionNr = questionNr;
		{
			int aux = bytes.readInt();
			// -1, or a number missing from the section map, falls back to section 0.
			if ((aux == -1) || (!v.mSections.containsKey(aux))) {
				aux = 0;
			}
			mQuestionSectionNr = aux;
		}
		mQuestionComplexity = bytes.readInt();
		// Only the count is read here. The exhibits come later in the stream and are read by the
		// subclass.
		nrOfExhibits = bytes.readInt();
	}

	/**
	 * Reads the description and, if present, the explanation of this question.
	 */
	final void readDescAndExp(Vce v, VBytes bytes) {
		VBlock array = new VBlock(bytes);
		{
			mQuestionDescription = new VSpan(array);
			// The last 4 bytes of the block are never read as a span. An explanation is read only
			// if more than those remain.
			if (array.position() < array.length() - 4) { // More Span
				mQuestionExplanation = new VSpan(array);
			}
		}
		array.close();
	}

	public final String userNotes() {
		// Never returns null, even after setUserNotes(null).
		if (mUserNotes == null) {
			mUserNotes = "";
		}
		return mUserNotes;
	}

	public final void setUserNotes(String notes) {
		mUserNotes = notes;
	}

	/**
	 * 
	 * @return Number of this question.
	 */
	public final int nr() {
		return mQuestionNr;
	}

	public final byte type() {
		return mQuestionType;
	}

	public final VSpan description() {
		return mQuestionDescription;
	}

	public final VSpan explanation() {
		// Returns an empty span rather than null when there is no explanation.
		return mQuestionExplanation == null ? new VSpan() : mQuestionExplanation;
	}

	/**
	 * Starts from 0
	 * 
	 * @return Number of the Section this question refers to.
	 */
	public final int sectionNr() {
		return mQuestionSectionNr;
	}

	/**
	 * 
	 * @return Tag of the Section this question refers to.
	 */
	public final String sectionName() {
		// A question without a Vce resolves its section name through STATIC_IN_MEMORY.
		return (vce != null) ? vce.sections().get(mQuestionSectionNr) : Vce.STATIC_IN_MEMORY.sections().get(mQuestionSectionNr);
	}

	/**
	 * 
	 * @return The complexity rating of this question.
	 */
	public final int complexity() {
		return mQuestionComplexity;
	}

	public final int nrOfExhibits() {
		return mQuestionExhibits.size();
	}

	public final VExhibits exhibits() {
		return mQuestionExhibits;
	}

	public final VExhibit exhibit(int ex) {
		return mQuestionExhibits.get(ex);
	}

	/**
	 * 
	 * @return True if this question has been answered.
	 */
	public boolean isAnswered() {
		return mIsAnswered;
	}

	/**
	 * Base implementation. Always returns false.
	 * 
	 * @return True if answer is correct.
	 */
	public boolean isAnswerCorrect() {
		return false;
	}

	/**
	 * Base implementation. Does nothing.
	 * 
	 * @param seed
	 *            Random source for the shuffle algorithm.
	 */
	public void shuffleChoices(Random seed) {
		// Stub
	}

	/**
	 * Mark/unmark this Question.
	 * 
	 * @param markState
	 *            true to mark Question, false to unmark it.
	 */
	public void mark(boolean markState) {
		mMarked = markState;
	}

	public boolean isMarked() {
		return mMarked;
	}

	/**
	 * saveState and restoreState must handle the same fields in the same order. Subclasses append
	 * their data after calling super.
	 */
	void saveState(ObjectOutputStream out) throws IOException {
		out.writeBoolean(mMarked);
		out.writeBoolean(mIsAnswered);
	}

	void restoreState(ObjectInputStream in) throws IOException {
		this.mMarked = in.readBoolean();
		this.mIsAnswered = in.readBoolean();
	}

	/**
	 * Field setter used to mark Questions already being processed.
	 * This flag is transient and will not be saved together with the
	 * Question Object upon serialization.
	 * 
	 * @param l
	 *            New state of the flag.
	 */
	public void setBeingProcessedFlag(boolean l) {
		mBeingProcessedFlag = l;
	}

	public boolean isBeingProcessed() {
		return mBeingProcessedFlag;
	}

	public void updateCounters() {
		// Each call counts one attempt, judged by the answer state at the time of the call.
		if (isAnswerCorrect()) {
			mCorrectCount++;
		} else {
			mWrongCount++;
		}
	}

	public void resetCounters() {
		mCorrectCount = 0;
		mWrongCount = 0;
	}

	void saveCounters(ObjectOutputStream out) throws IOException {
		out.writeInt(mCorrectCount);
		out.writeInt(mWrongCount);
	}

	void restoreCounters(ObjectInputStream in) throws IOException {
		mCorrectCount = in.readInt();
		mWrongCount = in.readInt();
	}

	public int getCorrectCount() {
		return mCorrectCount;
	}

	public int getWrongCount() {
		return mWrongCount;
	}
}
