package com.selmevel.android.apluscommon.questions;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.vcelibrary.VQuestion;
import com.selmevel.android.vcelibrary.Vce;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Parcelable triple of indices locating a question in a Vce; s is -1 for references built outside
 * study mode.
 */
public class QReference implements Parcelable {

	/* static references into master list of VQuestion */
	public final int e;
	public final int s;
	public final int q;

	
	public QReference(int e, int s, int q) {
		this.e = e;
		this.s = s;
		this.q = q;
	}

	/**
	 * Fields are read in the order writeToParcel writes them: e, s, q.
	 */
	protected QReference(Parcel in) {
		e = in.readInt();
		s = in.readInt();
		q = in.readInt();
	}
	
	/**
	 * In a case-study-based Vce, questions are found through the setlet s; otherwise s is ignored.
	 */
	public final VQuestion question(Vce vce) {
		return vce.isCaseStudyBased()
				? vce.exam(e).setlet(s).question(q)
				: vce.exam(e).question(q);
	}
	
	public final String examName(Vce vce) {
		return vce.exam(e).name();
	}
	
	public final String sectionName(Vce vce, Context c) {
		String ret = question(vce).sectionName();
		// A null or empty section name falls back to the startvce_no_section text.
		if (ret == null || ret.equals("")) {
			ret = c.getString(R.string.startvce_no_section);
		}
		return ret;
	}

	public static final Parcelable.Creator<QReference> CREATOR = new Parcelable.Creator<QReference>() {
		@Override
		public QReference createFromParcel(Parcel in) {
			return new QReference(in);
		}

		@Override
		public QReference[] newArray(int size) {
			return new QReference[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(e);
		dest.writeInt(s);
		dest.writeInt(q);
	}

	/**
	 * Filters for Study mode
	 * @param isStudy is this filter for Study mode or for Exam Preparation and Exam Simulation modes?
	 * @param seed if != 0 then results are shuffled once: before the number limit if one is applied, else after the range has been applied.
	 * @param examNr if -1, then apply filter to all exams - else only the exam with examNr will be filtered
	 * @param setletNr  if -1, then apply filter to all setlets in the exam(s) - else only the setlet with setletNr will be filtered
	 * @param showMarked filter on list of marked questions
	 * @param showIncomplete filter on list of unanswered questions
	 * @param showIncorrect filter on list of incorrect questions
	 * @param sectionNrs a list of section nrs to select. If null, then all sections should be selected.
	 * @param nrOfQuestions limit the number of questions to select. If 0, no limit.
	 * @param wrongCount minimal number of times a question should have been answered wrong to be included.
	 * @param rangeStart start of the range to select.
	 * @param rangeNr nr of questions to select from range.
	 * @return list of QReferences to selected questions. Empty if there are no questions.
	 */
	public static ArrayList<QReference> filteredRefs(boolean isStudy, long seed, int examNr, int setletNr,
						   boolean showMarked, boolean showIncomplete, boolean showIncorrect,
						   int[] sectionNrs, int nrOfQuestions, int wrongCount, int rangeNr, int rangeStart) {

		final Vce vce = Vce.STATIC_IN_MEMORY;
		ArrayList<QReference> wrongFilteredRefs = new ArrayList<QReference>();

		/** GET LIST FILTERED BY EXAM, SETLET AND PRIOR NR OF WRONG ANSWERS **/
		if (examNr == -1) {
			// Study mode walks setlets and records s; the other modes walk exam questions directly
			// and record s as -1.
			if (isStudy) {
				for (int e=0; e<vce.nrOfExams(); e++) {
					for (int s=0; s<vce.exam(e).nrOfSetLets(); s++) {
						for (int q=0; q<vce.exam(e).setlet(s).nrOfQuestions(); q++) {
							// The threshold is inclusive: wrongCount 2 keeps questions answered
							// wrong two or more times.
							if (vce.exam(e).setlet(s).question(q).getWrongCount() >= wrongCount) {
								wrongFilteredRefs.add(new QReference(e, s, q));
							}
						}
					}
				}
			} else {
				for (int e=0; e<vce.nrOfExams(); e++) {
					for (int q=0; q<vce.exam(e).nrOfQuestions(); q++) {
						if (vce.exam(e).question(q).getWrongCount() >= wrongCount) {
							wrongFilteredRefs.add(new QReference(e, -1, q));
						}
					}
				}
			}
		} else {
			if (isStudy) {
				if (setletNr == -1) {
					for (int s=0; s<vce.exam(examNr).nrOfSetLets(); s++) {
						for (int q=0; q<vce.exam(examNr).setlet(s).nrOfQuestions(); q++) {
							if (vce.exam(examNr).setlet(s).question(q).getWrongCount() >= wrongCount) {
								wrongFilteredRefs.add(new QReference(examNr, s, q));
							}
						}
					}
				} else {
					for (int q=0; q<vce.exam(examNr).setlet(setletNr).nrOfQuestions(); q++) {
						if (vce.exam(examNr).setlet(setletNr).question(q).getWrongCount() >= wrongCount) {
							wrongFilteredRefs.add(new QReference(examNr, setletNr, q));
						}
					}
				}
			} else {
				for (int q=0; q<vce.exam(examNr).nrOfQuestions(); q++) {
					if (vce.exam(examNr).question(q).getWrongCount() >= wrongCount) {
						wrongFilteredRefs.add(new QReference(examNr, -1, q));
					}
				}
			}
		}
		
		/** FILTER ON SECTIONNR **/		
		ArrayList<QReference> sectionFilteredRefs = new ArrayList<QReference>();
		if (sectionNrs == null) {
			// A null sectionNrs keeps everything, but an empty array keeps nothing.
			sectionFilteredRefs = wrongFilteredRefs;
		} else {
			for (QReference r : wrongFilteredRefs) {
				// A section number listed twice in sectionNrs adds the same reference twice.
				for (int i=0; i<sectionNrs.length; i++) {
					if (sectionNrs[i] == r.question(vce).sectionNr()) {
						sectionFilteredRefs.add(r);
					}
				}
			}
		}

		/**  SHUFFLE AND APPLY NR OF QUESTIONS LIMIT **/		
		ArrayList<QReference> numberFilteredRefs = new ArrayList<QReference>();

		// A limit of 0 means no limit; otherwise the list is shuffled first, so the limit picks a
		// random subset rather than the first questions.
		if (nrOfQuestions == 0) {
			numberFilteredRefs = sectionFilteredRefs;
		} else {
			/* shuffle before applying the limit */
			if (seed != 0) {
				Collections.shuffle(sectionFilteredRefs, new Random(seed));
				// seed is a local copy, so clearing it here only stops the later shuffles in this
				// call.
				seed = 0; // don't shuffle again
			}
			int nr = nrOfQuestions;
			for (QReference r : sectionFilteredRefs) {
				// Keeps the first nrOfQuestions references, or all of them if there are fewer.
				if (nr-- > 0) {
					numberFilteredRefs.add(r);
				}
			}
		}

		/** APPLY RANGE **/
		ArrayList<QReference> rangeFilteredRefs = new ArrayList<QReference>();
		if (rangeNr != 0) {
			int qcounter = 0;
			for (QReference r : numberFilteredRefs) {
				qcounter ++;
				// rangeStart counts from 1: rangeStart 3 with rangeNr 2 keeps the 3rd and 4th
				// references; 0 and 1 both start at the first.
				if (rangeNr > 0 && qcounter >= rangeStart) {
					rangeFilteredRefs.add(r);
					rangeNr--;
				}
			}
			/* shuffle the selected range if no shuffling has been done yet */
			if (seed != 0) {
				Collections.shuffle(rangeFilteredRefs, new Random(seed));
				seed = 0; // don't shuffle again
			}
		} else {
			rangeFilteredRefs = numberFilteredRefs;
		}

		/* shuffle here if specified. Just in case: no shuffling has been done if neither a range nor a selection
		 * limitation has been applied. */
		if (seed != 0) {
			Collections.shuffle(rangeFilteredRefs, new Random(seed));
		}

		/** NOW FILTER ON MARKED, UNANSWERED AND INCORRECT **/
		ArrayList<QReference> filteredRefs = new ArrayList<QReference>();
		// These filters run last and are combined with OR, so the result can be shorter than the
		// limit or range, e.g. 10 picked and only 3 incorrect.
		if (showMarked || showIncomplete || showIncorrect) {
			for (QReference r : rangeFilteredRefs) {
				VQuestion question = r.question(vce);
				if (	  (showMarked     &&  question.isMarked())
						  || (showIncomplete && !question.isAnswered())
						  || (showIncorrect  && !question.isAnswerCorrect())
						) {
					filteredRefs.add(r);
				}
			}
		} else {
			filteredRefs = rangeFilteredRefs;
		}

		return filteredRefs;

	}
	
}
