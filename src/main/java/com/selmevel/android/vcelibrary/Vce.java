/*
 * Loads an exam file from a byte stream into a tree of exams, sets and questions, and keeps the
 * loaded one in the static STATIC_IN_MEMORY slot. The constructor checks a two-byte signature and
 * a revision, reads optional license data and the header fields, then reads sections and exams in
 * stream order. The nested readers call back into this object as progress listener, and it turns
 * exam, set and question positions into one percentage. initStaticFromFile parses, caches and
 * publishes a file, and initStaticFromCache restores one. The static helpers then walk the slot,
 * branching on whether questions hang off sets or directly off exams.
 */
package com.selmevel.android.vcelibrary;

import android.content.Context;

import com.selmevel.android.common.Utils;

import java.io.BufferedInputStream;
import java.io.Serializable;
import java.util.Date;

public final class Vce implements Serializable, VExamsProgressListener,
		VQuestions.QProgressListener, VSetLets.SProgressListener {
	private static final long serialVersionUID = 1405637537100010784L;
	private static final int VCE_VERSION = 1;
	public static transient Vce STATIC_IN_MEMORY = null;

	public static final int VCE_OK = 0;
	public static final int VCE_INVALID = 1;
	public static final int VCE_UNSUPPORTED = 2;
	public static final int VCX_OUTDATED = 3;
	public static final int MAX_VCE_VERSION = 40;

	private final static transient int PROGRESS_FINAL_PERCENT = 100;
	
	/**
	 * Progress position shared between the callbacks. onExamsProgressUpdate sets the exam fields
	 * that the set and question callbacks divide by, so an exam update must arrive before them.
	 */
	private transient int mNrOfExams;
	transient int mNrOfQuestions;
	transient int[] mNrOfQuestionsPerSection;
	private transient int mCurrExam;
	private transient int mNrOfSls;
	private transient int mCurrSl;
	/**
	 * These are static, so they are shared by every instance and carry the result of the latest
	 * parse to initStaticFromFile, which reads them after the constructor returns.
	 */
	private transient static boolean mVceIsValid;
	private transient static int mBytesLength;

	final String mFileName;
	final String mFileUri = null;
	private transient VceProgressListener mProgress;
	
	protected final byte mRev;
	protected final byte mSubRev;
	protected final boolean mIsCaseStudyBased;
	private final String mVceNumber;
	private final String mVceTitle;
	private final int mScore;
	private final int mTimeLimit;
	private final String mVersion;
	private final boolean mShowDescription;
	private final boolean mPasswordProtected;
	private final String mPassword;
	final VFontSets mFonts;
	private final VSpan mDescription;
	final VSections mSections;
	final VExams mExams;
	private final Vcx vcx;

	Vce(Context context, VceProgressListener progress, String fileName, VBytes bytes, long len) {
		mProgress = progress;
		mFileName = fileName;

		// the first two bytes are the file signature
		int byte0 = bytes.readByte();
		int byte1 = bytes.readByte();
		mVceIsValid = ((byte0 == 0xB9) && (byte1 == 0x01))
				|| ((byte0 == 0x85) && (byte1 == 0xA8));

		// the second two bytes define the REVISION of the VCE_VERSION
		mRev = (byte) bytes.readByte();
		mSubRev = (byte) bytes.readByte();
		// Revision and subrevision fold into one number compared against MAX_VCE_VERSION; for
		// example, 4 and 0 give 40.
		int vce_version = mRev * 10 + mSubRev;

		// read license data if present
		if (mVceIsValid && vce_version <= MAX_VCE_VERSION) {
			vcx = new Vcx(bytes, byte0, byte1);
			mVceIsValid = (vcx == null) || vcx.isValid();
		} else {
			vcx = null;
		}

		if (mVceIsValid && (vce_version <= MAX_VCE_VERSION)) {
			// From version 40 the header carries two length-prefixed keys, which are handed to
			// Utils before any other field is read.
			if (vce_version >= 40) {
				int len1 = bytes.readLen();
				Utils.setV40key1(bytes.readByteArray(len1));

				len1 = bytes.readLen();
				Utils.setV40key2(bytes.readByteArray(len1));
			}
			
			mIsCaseStudyBased = bytes.readBoolean();
			mVceNumber = bytes.readString();
			mVceTitle = bytes.readString();
			mScore = bytes.readInt();
			mTimeLimit = bytes.readInt();
			mVersion = bytes.readString();

			bytes.skip(32);
			mShowDescription = bytes.readBoolean();
			mPasswordProtected = bytes.readBoolean();
			// The password is read through a VBlock opened on the stream and closed before the
			// outer reads continue. Unprotected files store no password and get an empty string.
			if (mPasswordProtected) {
				VBlock vb = new VBlock(bytes, true);
				mPassword = vb.readString();
				vb.close();
			} else {
				mPassword = "";
			}

			// skip filler block
			int skipLen = bytes.readLen();
			bytes.skip(skipLen);
			
			mFonts = new VFontSets(bytes);
			mDescription = new VSpan(bytes, true);
			mSections = new VSections(bytes);
			// Exams are read last and receive this object, which lets progress callbacks reach
			// mProgress during the load.
			mExams = new VExams(this, bytes);
		} else {
			// An invalid or too-new file keeps only its revision bytes, and fonts, sections and
			// exams stay null. The accessors and static helpers that walk them therefore need a
			// valid file.
			mIsCaseStudyBased = false;
			mVceNumber = "";
			mVceTitle = "";
			mScore = 0;
			mTimeLimit = 0;
			mVersion = "";
			mShowDescription = false;
			mPasswordProtected = false;
			mPassword = "";
			mFonts = null;
			mDescription = null;
			mSections = null;
			mExams = null;
		}
		// The listener is dropped once parsing ends, so any later progress callback does nothing.
		mProgress = null;
		
		// Without a known length, the length later saved to the cache comes from how far the
		// stream was read, plus 4.
		if (len <= 0)
			mBytesLength = bytes.mPosition + 4;
	}
	
	public final boolean isVcx() {
		return vcx != null && vcx.isVcx();
	}
	
	public final String vcxLicense() {
		return vcx.license();
	}
	
	public final Date vcxStartDate() {
		return vcx.startDate();
	}
	
	public final Date vcxEndDate() {
		return vcx.endDate();
	}
	
	public final String vcxPassword() {
		return vcx.password();
	}

	/**
	 * An empty name returns VCE_INVALID without touching the current file. Otherwise the static
	 * slot and the cache directory are cleared first, so a failed parse leaves no file loaded. A
	 * valid signature with a version above MAX_VCE_VERSION gives VCE_UNSUPPORTED. Only a fully
	 * valid file is saved to the cache, with vceLen or the measured length, and then published.
	 */
	static int initStaticFromFile(Context context, VceProgressListener progress, String fileName, BufferedInputStream bis, long vceLen) {
		int ret = VCE_INVALID;

		if (fileName.length() != 0) {
			STATIC_IN_MEMORY = null;

			VCache.setVceDirectory(context, fileName);
			VCache.clearDirectory();

			Vce vce = new Vce(context, progress, fileName, bis, vceLen);
			if (mVceIsValid) {
				if (vce.mRev * 10 + vce.mSubRev > Vce.MAX_VCE_VERSION) {
					ret = VCE_UNSUPPORTED;
				} else {
					VCache.saveVce(vce, vceLen > 0 ? vceLen : mBytesLength);
					STATIC_IN_MEMORY = vce;
					ret = VCE_OK;
				}
			}
		}
		return ret;
	}

	/**
	 * Restores the file that initStaticFromFile saved in the cache directory for this name. An
	 * empty name leaves the slot unchanged.
	 */
	static void initStaticFromCache(Context context, String fileName) {
		if (fileName.length() != 0) {
			STATIC_IN_MEMORY = null;
			VCache.setVceDirectory(context, fileName);
			STATIC_IN_MEMORY = VCache.getVce();
		}
	}

	public final static void saveQuestionsCounters() {
		VCache.saveQuestionsCounters(STATIC_IN_MEMORY);
	}
	
	/**
	 * Needs a loaded file. Counters are reset on every question, reached through the sets or
	 * directly under the exams, and the result is then persisted.
	 */
	public final static void resetQuestionsCounters() {
		if (STATIC_IN_MEMORY.isCaseStudyBased()) {
			for (VExam e : STATIC_IN_MEMORY.mExams) {
				for (VSetLet s : e.setlets()) {
					for (VQuestion q : s.questions()) {
						q.resetCounters();
					}
				}
			}
		} else {
			for (VExam e : STATIC_IN_MEMORY.mExams) {
				for (VQuestion q : e.questions()) {
					q.resetCounters();
				}
			}
		}
		VCache.saveQuestionsCounters(STATIC_IN_MEMORY);
	}
	
	/**
	 * Reshuffles choices in memory only; unlike resetQuestionsCounters, this saves nothing to the
	 * cache.
	 */
	public final static void shuffleChoices() {
		for (int i = 0; i < STATIC_IN_MEMORY.nrOfExams(); i++) {
			if (STATIC_IN_MEMORY.isCaseStudyBased()) {
				for (VSetLet s : STATIC_IN_MEMORY.exam(i).setlets()) {
					s.questions().shuffleChoices();
				}
			} else {
				STATIC_IN_MEMORY.exam(i).questions().shuffleChoices();
			}
		}
	}

	Vce(Context context, VceProgressListener progress, String fileName, BufferedInputStream bis, long vceLen) {
		this(context, progress, fileName, new VBytes(bis), vceLen);
	}

	public final int vceVersion() {
		return VCE_VERSION;
	}

	public final byte rev() {
		return mRev;
	}

	public final byte subRev() {
		return mSubRev;
	}

	public final boolean isCaseStudyBased() {
		return mIsCaseStudyBased;
	}

	public final String number() {
		return mVceNumber;
	}

	public final String title() {
		return mVceTitle;
	}

	public final int passScore() {
		return mScore;
	}

	public final int timeLimit() {
		return mTimeLimit;
	}

	public final String version() {
		return mVersion;
	}

	public final boolean showDescription() {
		return mShowDescription;
	}

	public final boolean passwordProtected() {
		return mPasswordProtected;
	}

	public final String password() {
		return mPassword;
	}

	public final VSpan description() {
		return mDescription;
	}

	public final VSections sections() {
		return mSections;
	}

	public final String section(int ix) {
		return mSections.get(ix);
	}

	public final int nrOfExams() {
		return mExams.size();
	}

	public final VExams exams() {
		return mExams;
	}

	public final VExam exam(int index) {
		return mExams.get(index);
	}

	public final String fileName() {
		return mFileUri != null ? mFileUri : mFileName;
	}

	public final VFont font(int index1, int index2) {
		return mFonts.get(index1).get(index2);
	}

	public final int totalNrOfQuestions() {
		int totalNrOfQuestions = 0;

		for (VExam exam : mExams)
			totalNrOfQuestions += exam.nrOfQuestions();

		return totalNrOfQuestions;
	}

	public final int totalNrOfQuestionsWrong(int counter) {
		int totalNrOfQuestionsWrong = 0;

		for (VExam exam : mExams)
			totalNrOfQuestionsWrong += exam.nrOfQuestionsWrong(counter);

		return totalNrOfQuestionsWrong;
	}

	/**
	 * Counts once and caches the result in a transient field, so a deserialized object recounts on
	 * its first call. A total of zero is treated as not yet counted and is recounted on every
	 * call.
	 */
	public final int nrOfQuestions() {
		if (mNrOfQuestions == 0) {
			if (mIsCaseStudyBased) {
				for (VExam exam : mExams) {
					for (VSetLet setlet : exam.setlets())
						mNrOfQuestions += setlet.nrOfQuestions();
				}
			} else {
				for (VExam exam : mExams)
					mNrOfQuestions += exam.nrOfQuestions();
			}
		}
		return mNrOfQuestions;
	}

	/**
	 * Builds the per-section array once and caches it; because the field is transient, the array
	 * is rebuilt after deserialization. Each question adds one at its section number.
	 */
	public final int[] nrOfQuestionsPerSection() {
		if (mNrOfQuestionsPerSection == null) {
			mNrOfQuestionsPerSection = mSections.arrayOfSectionNrs();

			if (mIsCaseStudyBased) {
				for (VExam exam : mExams) {
					for (VSetLet setlet : exam.setlets())
						setlet.nrOfQuestionsPerSection(mNrOfQuestionsPerSection);
				}
			} else {
				for (VExam exam : mExams) {
					for (VQuestion question : exam.questions())
						mNrOfQuestionsPerSection[question.sectionNr()]++;
				}
			}
		}

		return mNrOfQuestionsPerSection;
	}

	public final void clearAllQuestionsBeingProcessedFlags() {
		if (mIsCaseStudyBased) {
			for (VExam exam : mExams) {
				for (VSetLet setlet : exam.setlets()) {
					for (VQuestion question : setlet.questions())
						question.setBeingProcessedFlag(false);
				}
			}
		} else {
			for (VExam exam : mExams) {
				for (VQuestion question : exam.questions())
					question.setBeingProcessedFlag(false);
			}
		}
	}

	/**
	 * Only questions flagged as being processed count, weighted by complexity. For example,
	 * processed complexities 2 and 3 with only the 3 correct give 3 * 1000 / 5 = 600. With nothing
	 * processed it returns 0.
	 */
	public final int getScorePermil() {
		int maxscore = 0;
		int score = 0;

		if (mIsCaseStudyBased) {
			for (VExam e : mExams) {
				for (VSetLet s : e.setlets()) {
					for (VQuestion q : s.questions()) {
						if (q.isBeingProcessed()) {
							maxscore += q.complexity();
							if (q.isAnswerCorrect())
								score += q.complexity();
						}
					}

				}
			}
		} else {
			for (VExam e : mExams) {
				for (VQuestion q : e.questions()) {
					if (q.isBeingProcessed()) {
						maxscore += q.complexity();
						if (q.isAnswerCorrect())
							score += q.complexity();
					}
				}
			}
		}

		return maxscore > 0 ? score * 1000 / maxscore : 0;
	}

	/**
	 * Raw and maximum scores are summed per section index. Each section with a positive maximum is
	 * then turned into permil, so 3 of 4 gives 750; a section with no maximum keeps its raw sum.
	 */
	public final int[] getSectionsScoresPermil() {
		int[] scores = mSections.arrayOfSectionNrs();
		int[] maxscores = mSections.arrayOfSectionNrs();

		if (mIsCaseStudyBased) {
			for (VExam e : mExams) {
				for (VSetLet s : e.setlets()) {
					s.questions().rawScoresPerSection(scores);
					s.questions().maxScoresPerSection(maxscores);
				}
			}
		} else {
			for (VExam e : mExams) {
				e.questions().rawScoresPerSection(scores);
				e.questions().maxScoresPerSection(maxscores);
			}
		}
		for (int i = 0; i< scores.length; i++) {
			if (maxscores[i] > 0)
				scores[i] = scores[i] * 1000 / maxscores[i];
		}

		return scores;
	}

	/**
	 * Reports whole-exam progress; for example, exam 1 of 4 gives 1 * 100 / 4 = 25 percent.
	 */
	@Override
	public void onExamsProgressUpdate(int nrOfExams, int currExam) {
		mNrOfExams = nrOfExams;
		mCurrExam = currExam;
		if (mProgress != null)
			mProgress.onVceProgressUpdate(currExam * PROGRESS_FINAL_PERCENT / nrOfExams);
	}
	
	@Override
	public void onSlsProgressUpdate(int nrOfSLs, int currSl) {
		mNrOfSls = nrOfSLs;
		mCurrSl = currSl;
		if (mProgress != null) {
			// Adds the set fraction to the exam index. For example, exam 1, set 2 of 4 and 4 exams
			// give 100 * (1 + 0.5) / 4 = 37. After the first exam the value is reported as
			// secondary progress.
			int progress = (int) (PROGRESS_FINAL_PERCENT * (mCurrExam + (float) mCurrSl / nrOfSLs) / (float) mNrOfExams);
			if (mCurrExam > 0)
				mProgress.onVceSecondaryProgressUpdate(progress);
			else
				mProgress.onVceProgressUpdate(progress);
		}
	}

	@Override
	public void onQuestionsProgressUpdate(float questionsProgress) {
		if (mProgress != null) {
			int progress;
			// Case-study files nest the question fraction inside the current set. For example,
			// exam 1, set 2 of 4, half the questions done and 4 exams give 100 * (1 + 2.5 / 4) / 4
			// = 40. Otherwise the fraction is added to the exam index and divided in integer math.
			if (mIsCaseStudyBased)
				progress = (int) (PROGRESS_FINAL_PERCENT * (mCurrExam + (mCurrSl + questionsProgress ) / (float) mNrOfSls) / mNrOfExams);
			else
				progress = (int) (PROGRESS_FINAL_PERCENT * (mCurrExam + questionsProgress)) / mNrOfExams;
			if (mCurrExam > 0)
				mProgress.onVceSecondaryProgressUpdate(progress);
			else
				mProgress.onVceProgressUpdate(progress);
		}
	}

}
