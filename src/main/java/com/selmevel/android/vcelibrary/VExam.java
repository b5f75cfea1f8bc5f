package com.selmevel.android.vcelibrary;

import java.io.Serializable;

/**
 * 
 * Class representing an Examinator Exam. 
 *
 */
public final class VExam implements Serializable{
	private static final long serialVersionUID = -874922831730369991L;
	private Vce vce;
	private VQuestions mExamQuestions;
	private VSetLets mExamSetLets;
	private String mExamName = "";
	private int mTotalNrOfQuestions;

	@SuppressWarnings("unused")
	VExam(Vce v, VBytes bytes, int examNr) {
		vce = v;
		{
			bytes.readByte(); // Skipped, value not used
		}
		// Revision 1 files carry no exam name, and later revisions may store an empty one. Either
		// way the fallback is "Exam " plus a letter from examNr: 0 gives "Exam A", 2 gives "Exam
		// C".
		switch (bytes.mRev) {
		case 1:
			mExamName = ("Exam " + (char)(examNr + 'A'));
			break;
		default:
			mExamName = bytes.readString();
			if (mExamName.equals("")) {
				mExamName = ("Exam " + (char)(examNr + 'A'));
			}
			break;
		}
		if (v.mIsCaseStudyBased) {
			mExamSetLets = new VSetLets(v, bytes);
		} else {
			mExamQuestions = new VQuestions(v, bytes);
		}
	}
	
	/**
	 * 
	 * @return Name of this Exam
	 */
	public final String name() {
		return mExamName;
	}
	
	/**
	 * 
	 * @param eFilter Filtering options
	 * @return Number of wrong questions in this Exam
	 */
	public final int nrOfQuestionsWrong(int eFilter) {
		int nrOfWrong = 0;
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : mExamSetLets) {
				nrOfWrong += sl.questions().nrOfWrong(eFilter);
			}
		} else {
			nrOfWrong = mExamQuestions.nrOfWrong(eFilter);
		}
		return nrOfWrong;
	}
	
	/**
	 * 
	 * @return Number of questions in this Exam.
	 */
	public final int nrOfQuestions() {
		int nrOfQuestions = 0;
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : mExamSetLets) {
				nrOfQuestions += sl.questions().size();
			}
		} else {
			nrOfQuestions = mExamQuestions.size();
		}
		return nrOfQuestions;
	}
	
	/**
	 * 
	 * @return Number of questions in this Exam per Section (array index corresponds to Section nr).
	 * Please note that length of array may be larger then number of actual Sections.
	 */
	public final int[] nrOfQuestionsPerSection() {
		// The returned array is indexed by section number, and counts are added onto the values
		// arrayOfSectionNrs starts it with.
		int[] ret = vce.mSections.arrayOfSectionNrs();
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : mExamSetLets) {
				sl.nrOfQuestionsPerSection(ret);
			}
		} else {
			for (VQuestion q : mExamQuestions) {
				ret[q.sectionNr()] += 1;
			}
		}
		return ret;
	}
	
	/**
	 * 
	 * @return Set of Questions if Set&Let data is NOT available.
	 */
	public final VQuestions questions() {
		return mExamQuestions;
	}
	
	/**
	 * 
	 * @param i Question nr (starting with 0)
	 * @return Question with nr i.
	 */
	public final VQuestion question(int i) {
		return mExamQuestions.get(i);
	}
	
	/**
	 * 
	 * @return Number of SetLets in this Exam (if Set&Let data is available).
	 */
	public final int nrOfSetLets() {
		return mExamSetLets.size();
	}
	
	/**
	 * 
	 * @return Set of SetLets if Set&Let data is available.
	 */
	public final VSetLets setlets() {
		return mExamSetLets;
	}
	
	/**
	 * 
	 * @param i SetLet nr (starting with 0).
	 * @return SetLet with nr i.
	 */
	public final VSetLet setlet(int i) {
		return mExamSetLets.get(i);
	}

	/**
	 * Check all questions in the exam marked as "answered".
	 * @return true if all questions in this Exam are marked as "answered".
	 */
	public final boolean allQuestionsAnswered() {
		boolean ret = true;
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : mExamSetLets) {
				ret = ret && sl.allQuestionsAnswered();
			}
			return ret;
		}
		for (VQuestion q : mExamQuestions) {
			if (!q.isAnswered()) {
				ret = false;
				break;
			}
		}
		return ret;
	}

	/**
	 * @return Exam score in permil at time of call (0-1000).
	 */
	public final int getScorePermil() {
		int nrOfRawPoints = 0;
		int nrOfMaxPoints = 0;
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : this.mExamSetLets) {
				nrOfRawPoints += sl.mQuestions.rawScore();
				nrOfMaxPoints += sl.mQuestions.maxScore();
			}
		} else {
			nrOfRawPoints = mExamQuestions.rawScore();
			nrOfMaxPoints = mExamQuestions.maxScore();
		}
		// Integer permil, truncated: 7 of 9 points gives 7000 / 9 = 777. No points at all give 0.
		return nrOfMaxPoints > 0 ? nrOfRawPoints * 1000 / nrOfMaxPoints : 0;
	}

	/**
	 * @param nrOfQuestions Consider only first n questions in this Exam.
	 * @return Exam score in permil at time of call (0-1000).
	 */
	public final int getScorePermil(int nrOfQuestions) {
		int nrOfRawPoints = 0;
		int nrOfMaxPoints = 0;
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : this.mExamSetLets) {
				nrOfRawPoints += sl.mQuestions.rawScore(nrOfQuestions);
				nrOfMaxPoints += sl.mQuestions.maxScore(nrOfQuestions);
				// What is left of the limit is passed to the next setlet. With n = 10 and setlets
				// of 4 and 8 questions, the first gets 10 and the second gets 6.
				nrOfQuestions -= sl.nrOfQuestions();
			}
		} else {
			nrOfRawPoints = mExamQuestions.rawScore(nrOfQuestions);
			nrOfMaxPoints = mExamQuestions.maxScore(nrOfQuestions);
			nrOfQuestions -= mExamQuestions.size();
		}
		return nrOfMaxPoints > 0 ? nrOfRawPoints * 1000 / nrOfMaxPoints : 0;
	}

	/**
	 * @return Exam score per Section at time of call. 
	 * Each Section score is between 0 and 1000.
	 * Array size = largest Section nr + 1. Make sure not to access unexistent Sections.
	 */
	public final int[] getSectionsScoresPermil() {
		int[] rawScores = vce.mSections.arrayOfSectionNrs();
		int[] maxScores = vce.mSections.arrayOfSectionNrs();
		if (vce.mIsCaseStudyBased) {
			for (VSetLet sl : this.mExamSetLets) {
				sl.mQuestions.rawScoresPerSection(rawScores);
				sl.mQuestions.maxScoresPerSection(maxScores);
			}
		} else {
			mExamQuestions.rawScoresPerSection(rawScores);
			mExamQuestions.maxScoresPerSection(maxScores);
		}
		for (int i = 0; i < rawScores.length; i++) {
			// Only sections with a positive maximum are scaled. The others keep their raw value,
			// so nothing is divided by zero.
			if (maxScores[i] > 0) {
				rawScores[i] = rawScores[i] * 1000 / maxScores[i];
			}
		}
		return rawScores;
	}
}
