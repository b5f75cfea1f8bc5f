/*
 * Reads every question of the exam, building the question class that matches each type byte, and
 * sums complexity scores across the questions. The constructor reports progress to the Vce passed
 * in: the fraction of questions read before each question, and 1 when all are done.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

public final class VQuestions extends ArrayList<VQuestion> implements Serializable {
	private static final long serialVersionUID = -6591422452162848119L;
	interface QProgressListener {
		public void onQuestionsProgressUpdate(float progress);
	}
	
	/**
	 * Transient, so the listener is not written when the list is serialized.
	 */
	private transient QProgressListener mProgress;
	
	VQuestions(Vce v, VBytes bytes){
		super(0);
		mProgress = v;
		int type;
		VQuestion question;
		int n = bytes.readInt();
		for (int i = 0; i < n; ++ i){
			// The header before the type byte depends on the file revision. Revisions 2 and 4 put
			// a length first, revision 3 adds one byte before that length, and other revisions
			// hold only the type.
			switch (bytes.mRev) {
				case 2:
					bytes.readLen(); // block length, unused
					type = bytes.readByte();
					break;
				case 3:
					bytes.skip(1); // skip one byte
					bytes.readLen(); // block length, unused
					type = bytes.readByte();
					break;
				case 4:
					bytes.readLen(); // block length, unused
					type = bytes.readByte();
					break;
				default:
					type = bytes.readByte();
					break;
			}
			if (mProgress != null) mProgress.onQuestionsProgressUpdate((float) i / n);
			question = null;
			// Type 6 and any unlisted type build no question, so null is added at that index.
			switch (type) {
				case 0:
					question = new VQuestion0(v, bytes, i);
					break;
				case 1:
					question = new VQuestion1(v, bytes, i);
					break;
				case 2:
					question = new VQuestion2(v, bytes, i);
					break;
				case 3:
					question = new VQuestion3(v, bytes, i);
					break;
				case 4:
					question = new VQuestion4(v, bytes, i);
					break;
				case 5:
					question = new VQuestion5(v, bytes, i);
					break;
				case 7:
					question = new VQuestion7(v, bytes, i);
					break;
				case 8:
					question = new VQuestion8(v, bytes, i);
					break;
				case 9:
					question = new VQuestion9(v, bytes, i);
					break;
			}
			super.add(question);
		}
		if (mProgress != null) mProgress.onQuestionsProgressUpdate(1F);
	}
	
	/**
	 * Counts questions whose wrong count is at least s; an s of 0 counts every question.
	 */
	public final int nrOfWrong(int s){
		int ret = 0;
		for (VQuestion q : this)
			if (q.mWrongCount >= s) ++ret;
		return ret;
	}
	public final void shuffleChoices(){
		Random r = new Random();
		for (VQuestion q : this)
			q.shuffleChoices(r);
	}
	public final int maxScore(){
		int ret = 0;
		for (VQuestion q : this)
			ret += q.complexity();
		return ret;
	}
	/**
	 * Sums the complexity of the first nrOfQuestions questions; with complexities 1, 3 and 2 and a
	 * limit of 2, it returns 4.
	 */
	public final int maxScore(int nrOfQuestions){
		int left = nrOfQuestions;
		int ret = 0;
		for (VQuestion q : this)
			if (left-- > 0) ret += q.complexity();
		return ret;
	}
	final int rawScore(){
		int ret = 0;
		for (VQuestion q : this)
			if (q.isAnswerCorrect()) ret += q.complexity();
		return ret;
	}
	final int rawScore(int nrOfQuestions){
		int left = nrOfQuestions;
		int ret = 0;
		for (VQuestion q : this)
			if (left-- > 0 && q.isAnswerCorrect()) ret += q.complexity();
		return ret;
	}
	/**
	 * Adds into the caller's array by section number without clearing it first, so the array must
	 * reach the highest section number, as the one from arrayOfSectionNrs does.
	 */
	final void maxScoresPerSection(int[] ret){
		for (VQuestion q : this)
			ret[q.sectionNr()] += q.complexity();
	}
	final void rawScoresPerSection(int[] ret){
		for (VQuestion q : this)
			if (q.isAnswerCorrect()) ret[q.sectionNr()] += q.complexity();
	}
}
