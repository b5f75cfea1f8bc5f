/*
 * Reads VFonts groups back to back from one VBlock until its end; the do-while reads one group
 * even when the block is empty.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.ArrayList;

final class VFontSets extends ArrayList<VFonts> implements Serializable {
	private static final long serialVersionUID = -5544340938719747837L;

	VFontSets(VBytes bytes) {
		super();
		VBlock array = new VBlock(bytes);
		do {
			VFonts fonts = new VFonts(array);
			super.add(fonts);
		} while (array.position() < array.length());
		array.close();
		super.trimToSize();
	}
}
