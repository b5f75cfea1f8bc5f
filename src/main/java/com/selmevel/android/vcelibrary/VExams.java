/*
 * Reads an exam count, then that many VExam records in turn from one VBytes stream, and keeps them
 * in read order; names() returns their names in that same order.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

public final class VExams extends ArrayList<VExam> implements Serializable {
	private static final long serialVersionUID = -1991598739890896654L;
	private transient VExamsProgressListener mProgress;

	VExams(Vce v, VBytes bytes) {
		super(0);
		mProgress = v;
		int nrOfExams = bytes.readInt();
		for (int i = 0; i < nrOfExams; i++) {
			if (mProgress != null) {
				mProgress.onExamsProgressUpdate(nrOfExams, i);
			}
			VExam exam = new VExam(v, bytes, i);
			super.add(exam);
		}
		if (mProgress != null) {
			// After updates (3, 0), (3, 1) and (3, 2), this final call sends (3, 3), so a listener
			// sees the current number equal to the total once every exam has been read.
			mProgress.onExamsProgressUpdate(nrOfExams, nrOfExams);
		}
	}

	public ArrayList<String> names() {
		ArrayList<String> ret = new ArrayList<String>(this.size());
		for (VExam e : this) {
			ret.add(e.name());
		}
		return ret;
	}
}
