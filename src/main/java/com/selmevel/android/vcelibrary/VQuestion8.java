/*
 * Models a fill-in question whose typed answer is correct when it matches any of the accepted
 * strings read from the question data. The constructor reads the description and explanation, a
 * block of accepted strings, the exhibits, an ignored int and three flags that control how the
 * answer is compared.
 */
package com.selmevel.android.vcelibrary;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public final class VQuestion8 extends VQuestion implements Serializable {
	private static final long serialVersionUID = 7306075328673846635L;

	public final class Blanks extends ArrayList<String> implements Serializable {
		private static final long serialVersionUID = -3676762811491496890L;

		/**
		 * Keeps reading while more than four bytes remain, so the number of strings is set by the
		 * block size rather than by a stored count.
		 */
		private Blanks(VBlock block){
			while (block.position() < block.length() - 4) { // the last 4 bytes of the block hold no blank
				String blank = block.readString();
				super.add(blank);
			}
		}
	}
	private Blanks mBlanks;
	private boolean mCaseSensivity;
	private boolean mIgnoreSpaces;
	private boolean mTrimResponse;
	private String mUserAnswer;

	VQuestion8(Vce v, VBytes bytes, int nr){
		super(v, bytes, nr);
		mUserAnswer = "";
		mQuestionType = 8;
		readDescAndExp(v, bytes);
		VBlock block = new VBlock(bytes);
		mBlanks = new Blanks(block);
		block.close();
		mQuestionExhibits = new VExhibits(bytes, nrOfExhibits);
		bytes.readInt(); // unused
		mCaseSensivity = bytes.readBoolean();
		mIgnoreSpaces = bytes.readBoolean();
		mTrimResponse = bytes.readBoolean();
	}
	public final int nrOfBlanks(){
		return mBlanks.size();
	}
	public final Blanks blanks() {
		return mBlanks;
	}
	public final String blank(int i) {
		return mBlanks.get(i);
	}
	public final boolean caseSensivity(){
		return mCaseSensivity;
	}
	public final boolean ignoreSpaces(){
		return mIgnoreSpaces;
	}
	public final boolean trimResponse(){
		return mTrimResponse;
	}
	public final void setUserAnswer(String answer){
		// An empty string marks the question as unanswered.
		mIsAnswered = answer.length() > 0;
		mUserAnswer = answer;
	}
	public final String getUserAnswer(){
		return mUserAnswer;
	}
	
	@Override
	public final boolean isAnswerCorrect(){
		String ans = getUserAnswer();
		// Trimming runs before collapsing, and only runs of two or more whitespace characters
		// become one space, so "a   b" becomes "a b" while a single tab stays as it is.
		if (mTrimResponse) ans = ans.trim();
		if (mIgnoreSpaces) ans = ans.replaceAll("\\s{2,}", " ");
		// A match is either exact, or ignores case when mCaseSensivity is false; with that flag
		// false, "Paris" accepts "paris".
		for (String blank : mBlanks) if (ans.compareTo(blank) == 0 || !mCaseSensivity && ans.compareToIgnoreCase(blank) == 0) return true;
		return false;
	}
	@Override
	void saveState(ObjectOutputStream out) throws IOException {
		super.saveState(out);
		// Only the answer text is saved, since the comparison flags come from the question data.
		out.writeUTF(mUserAnswer);
	}
	@Override
	void restoreState(ObjectInputStream in) throws IOException {
		super.restoreState(in);
		mUserAnswer = in.readUTF();
	}
}
