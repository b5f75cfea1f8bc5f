/*
 * Reads the list of sets as a count followed by that many VSetLet records. It reports progress to
 * the owning Vce before each record and once more with (size, size) when done.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

public final class VSetLets extends ArrayList<VSetLet> implements Serializable {
	private static final long serialVersionUID = -8436689204499235985L;

	private transient SProgressListener mProgress = null;

	VSetLets(Vce vce, VBytes bytes) {
		super(0);
		mProgress = vce;

		int size = bytes.readInt();
		for (int i = 0; i < size; i++) {
			if (mProgress != null)
				mProgress.onSlsProgressUpdate(size, i);

			VSetLet setlet = new VSetLet(vce, bytes);
			super.add(setlet);
		}

		mProgress.onSlsProgressUpdate(size, size);
	}

	/**
	 * Weights every question in every set by its complexity. For example, complexities 2 and 3
	 * with only the 2 answered correctly give 2 / 5 = 0.4.
	 */
	public final float getScore() {
		int maxscore = 0;
		int score = 0;
		
		for (VSetLet s : this) {
			for (VQuestion q : s.mQuestions) {
				if (q.isAnswerCorrect())
					score += q.mQuestionComplexity;
				maxscore += q.mQuestionComplexity;
			}
		}
		
		return (float) score / maxscore;
	}
	
	interface SProgressListener {
		void onSlsProgressUpdate(int nrOfSls, int currSl);
	}
}
