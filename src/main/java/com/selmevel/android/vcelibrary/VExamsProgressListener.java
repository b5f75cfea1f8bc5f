package com.selmevel.android.vcelibrary;

/**
 * Code reporting progress during Exams retrieval.
 */
public interface VExamsProgressListener {
	/**
	 * Implement this to update the UI.
	 * @param totalNumberOfExams Total number of available Exams.
	 * @param currentExamNumber Number of Exam currently being processed (starting with 0).
	 */
	public void onExamsProgressUpdate(int totalNumberOfExams, int currentExamNumber);
}
