/*
 * Reads a readInt count, then that many VFont records in turn from the caller's VBlock, leaving
 * its position after the last one.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

final class VFonts extends ArrayList<VFont> implements Serializable {
	private static final long serialVersionUID = 8867487551237698960L;

	VFonts(VBlock array) {
		super(0);
		int nrOfFonts = array.readInt();
		for (int i = 0; i < nrOfFonts; i++) {
			VFont font = new VFont(array);
			super.add(font);
		}
	}
}
