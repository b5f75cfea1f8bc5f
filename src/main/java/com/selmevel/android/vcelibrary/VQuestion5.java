/*
 * Models an ordering question: a list of choice names and the expected sequence of choice indices
 * are read from the byte stream, and the user builds a list of those indices. Outside reorder-only
 * mode the user moves choices into the list and back out with the add and remove methods; in
 * reorder-only mode the list starts as every choice in order 0 to n-1 and is only rearranged with
 * moveUserAnswerId, which also marks the question answered. Two focus values hold a choice id in
 * the user list and a choice id among the unused ones, and each mutator updates them. saveState
 * and restoreState carry the user list and both focus values.
 */
package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class VQuestion5 extends VQuestion implements Serializable {
	private static final long serialVersionUID = -739764295798142947L;

	/**
	 * Both focus fields hold choice ids, not list positions; -1 means nothing is focused.
	 */
	private int mUserFocusedAnswer = -1;
	private int mUserFocusedChoice = -1;
	private ArrayList<Integer> mUserAnswers = new ArrayList<>();
	private final ChoiceTitleNames mChoiceTitleNames;
	private final Answers mAnswers;
	private final String mAnswerChoicesTitle;
	private final String mOrderedListTitle;
	private final boolean mOrderIsImportant;
	private final boolean mReorderOnly;

	VQuestion5(Vce vce, VBytes bytes, int questionNr) {
		super(vce, bytes, questionNr);
		mQuestionType = 5;

		mChoiceTitleNames = new ChoiceTitleNames(bytes);
		mAnswers = new Answers(bytes);
		mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);

		bytes.skip(1);

		mAnswerChoicesTitle = bytes.readString();
		mOrderedListTitle = bytes.readString();
		readDescAndExp(vce, bytes);
		mOrderIsImportant = bytes.readBoolean();
		mReorderOnly = bytes.readBoolean();

		// Reorder-only questions start with every choice already listed in its original order.
		if (mReorderOnly) {
			for (int i = 0; i < mChoiceTitleNames.size(); i++) {
				mUserAnswers.add(i);
			}

		}
	}

	public final String answerChoicesTitle() { return mAnswerChoicesTitle; }

	public final String orderedListTitle() { return mOrderedListTitle; }

	public final boolean orderIsImportant() { return mOrderIsImportant; }

	public final boolean reorderOnly() { return mReorderOnly; }

	public final int nrOfChoiceTitleNames() { return mChoiceTitleNames.size(); }

	public final ChoiceTitleNames choiceTitleNames() { return mChoiceTitleNames; }

	public final String choiceTitleName(int position) { return mChoiceTitleNames.get(position); }

	public final int nrOfAnswers() { return mAnswers.size(); }

	public final Answers answers() { return mAnswers; }

	public final int answer(int position) { return mAnswers.get(position); }

	public final String answerName(int position) { return mChoiceTitleNames.get(mAnswers.get(position)); }

	public final int nrOfUserAnswers() { return mUserAnswers.size(); }

	public final ArrayList<Integer> userAnswers() { return mUserAnswers; }

	public final int userAnswer(int position) { return mUserAnswers.get(position); }

	public final String userAnswerName(int position) {
		return mChoiceTitleNames.get(mUserAnswers.get(position));
	}

	/**
	 * Focuses the added answer and moves choice focus to the nearest lower id not yet used, or
	 * else, after adding, to the lowest unused id if any remain: with four choices and 1 already
	 * used, adding 0 finds nothing below 0, so focus goes to 2; adding 3 to an empty list focuses
	 * 2.
	 */
	public final void addUserAnswerId(int choiceId) {
		mUserFocusedAnswer = choiceId;
		mUserFocusedChoice = -1;

		for (int i = choiceId - 1; i >= 0; i--) {
			if (!mUserAnswers.contains(i)) {
				mUserFocusedChoice = i;
				break;
			}
		}

		mUserAnswers.add(choiceId);

		if ((mUserFocusedChoice == -1) && (mUserAnswers.size() < mChoiceTitleNames.size())) {
			for (int i = 0; i < mChoiceTitleNames.size(); i++) {
				if (!mUserAnswers.contains(i)) {
					mUserFocusedChoice = i;
					break;
				}
			}
		}
	}

	/**
	 * Same focus rules, but the choice is inserted just after focusedAnswer; if focusedAnswer is
	 * not in the list, indexOf gives -1 and the choice goes to the front.
	 */
	public final void addUserAnswerId(int choiceId, int focusedAnswer) {
		mUserFocusedAnswer = choiceId;
		mUserFocusedChoice = -1;

		for (int i = choiceId - 1; i >= 0; i--) {
			if (!mUserAnswers.contains(i)) {
				mUserFocusedChoice = i;
				break;
			}
		}

		int pos = mUserAnswers.indexOf(focusedAnswer);
		mUserAnswers.add(pos + 1, choiceId);

		if ((mUserFocusedChoice == -1) && (mUserAnswers.size() < mChoiceTitleNames.size())) {
			for (int i = 0; i < mChoiceTitleNames.size(); i++) {
				if (!mUserAnswers.contains(i)) {
					mUserFocusedChoice = i;
					break;
				}
			}
		}
	}

	/**
	 * The target index is taken before removal, so the moved id takes the target's old slot: in
	 * a,b,c,d moving a to c gives b,c,a,d and moving d to b gives a,d,b,c. The Integer cast makes
	 * remove drop the value rather than the element at that index.
	 */
	public final void moveUserAnswerId(int fromAnswerId, int toAnswerId) {
		mUserFocusedAnswer = fromAnswerId;
		if (fromAnswerId == toAnswerId) return;

		int pos = mUserAnswers.indexOf(toAnswerId);
		mUserAnswers.remove((Integer) fromAnswerId);
		mUserAnswers.add(pos, fromAnswerId);

		if (mReorderOnly) mIsAnswered = true;
	}

	/**
	 * Choice focus goes to the removed id and answer focus to the entry before it, else to the
	 * first remaining entry, else stays -1.
	 */
	public final void removeUserAnswerId(int choiceId) {
		mUserFocusedChoice = choiceId;
		mUserFocusedAnswer = -1;

		for (int i = 0; i < mUserAnswers.size(); i++) {
			if (mUserAnswers.get(i) == choiceId) {
				if (i > 0) mUserFocusedAnswer = mUserAnswers.get(i - 1);
				mUserAnswers.remove(i);
				break;
			}
		}

		if ((mUserFocusedAnswer == -1) && (mUserAnswers.size() > 0)) {
			mUserFocusedAnswer = mUserAnswers.get(0);
		}
	}

	public final void removeAllUserAnswerIds() {
		// Reorder-only resets to identity order with set, which relies on the list still holding
		// one entry per choice as the constructor filled it and moves keep its size; otherwise the
		// list empties and choice focus falls back to 0 when unset.
		if (mReorderOnly) {
			mUserFocusedAnswer = 0;

			for (int i = 0; i < mChoiceTitleNames.size(); i++) { mUserAnswers.set(i, i); }

			mIsAnswered = false;
		} else {
			mUserFocusedAnswer = -1;
			if (mUserFocusedChoice == -1) mUserFocusedChoice = 0;
			mUserAnswers.clear();
		}
	}

	public final void setUserFocusedAnswerId(int answerId) { mUserFocusedAnswer = answerId; }

	public final void setUserFocusedChoiceId(int choiceId) { mUserFocusedChoice = choiceId; }

	public final int userFocusedAnswer() { return mUserFocusedAnswer; }

	public final int userFocusedChoice() { return mUserFocusedChoice; }

	/**
	 * The lists must be the same size; ordered or reorder-only mode needs equal ids at every
	 * position, otherwise each user id only has to appear in the expected list: expected 2,0
	 * against user 0,2 is correct only when order is not important.
	 */
	public final boolean isAnswerCorrect() {
		boolean correct = false;

		if (mAnswers.size() == mUserAnswers.size()) {
			if (mOrderIsImportant || mReorderOnly) {
				for (int i = 0; i < mAnswers.size(); i++) {
					if (mAnswers.get(i).intValue() != mUserAnswers.get(i).intValue()) return false;
				}

			} else {
				for (int i = 0; i < mAnswers.size(); i++) {
					if (!mAnswers.contains(mUserAnswers.get(i))) return false;
				}

			}
			correct = true;
		}

		return correct;
	}

	/**
	 * Reorder-only lists are never empty, so they count as answered only once a move has set the
	 * flag.
	 */
	public boolean isAnswered() {
		return ((!mReorderOnly) && (mUserAnswers.size() > 0)) || (mReorderOnly && mIsAnswered);
	}

	@Override
	void saveState(ObjectOutputStream oos) throws IOException {
		// restoreState reads these values back in this same order.
		super.saveState(oos);
		oos.writeInt(mUserFocusedAnswer);
		oos.writeInt(mUserFocusedChoice);
		oos.writeInt(mUserAnswers.size());
		for (int i : mUserAnswers) oos.writeInt(i);
	}

	@Override
	void restoreState(ObjectInputStream ois) throws IOException {
		super.restoreState(ois);
		mUserFocusedAnswer = ois.readInt();
		mUserFocusedChoice = ois.readInt();
		int size = ois.readInt();
		if (mUserAnswers != null) {
			mUserAnswers.clear();
		} else {
			mUserAnswers = new ArrayList<>(size);
		}
		for (int i = 0; i < size; i++) mUserAnswers.add(ois.readInt());
	}

	public final class Answers extends ArrayList<Integer> implements Serializable {
		private static final long serialVersionUID = 7521520951933505388L;

		/**
		 * Reads its own block: a count followed by that many choice indices, in the expected
		 * order.
		 */
		private Answers(VBytes bytes) {
			super(0);
			VBlock block = new VBlock(bytes);
			int nrOfAnswers = block.readInt();
			super.ensureCapacity(nrOfAnswers);
			for (int i = 0; i < nrOfAnswers; i++) super.add(block.readInt());
			block.close();
		}
	}

	public final class ChoiceTitleNames extends ArrayList<String> implements Serializable {
		private static final long serialVersionUID = 1928069150140825764L;

		/**
		 * Reads its own block: a count followed by that many names, indexed by choice id.
		 */
		private ChoiceTitleNames(VBytes bytes) {
			super(0);
			VBlock block = new VBlock(bytes);
			int nrOfChoices = block.readInt();
			super.ensureCapacity(nrOfChoices);
			for (int i = 0; i < nrOfChoices; i++) super.add(block.readString());
			block.close();
		}
	}
}
