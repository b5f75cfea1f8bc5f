package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 
 * Exhibit is kept in different place if this is used from within Study data.
 *
 */
public final class VExhibits extends ArrayList<VExhibit> implements Serializable {
	private static final long serialVersionUID = 1789777576983025762L;

	VExhibits(VBytes bytes, int nrOfExhibits) {
		this(bytes, nrOfExhibits, false);
	}

	VExhibits(VBytes bytes, int nrOfExhibits, boolean fromStudy) {
		super(0);
		// Study data always holds an exhibit block, even for zero exhibits. Other data has one
		// only when at least one exhibit exists, so no block is opened otherwise.
		if (fromStudy || (nrOfExhibits > 0)) {
			VBlock array = new VBlock(bytes);
			for (int i = 0; i < nrOfExhibits; i++) {
				VExhibit exhibit = new VExhibit(array, fromStudy);
				super.add(exhibit);
			}
			array.close();
		}
	}
}
