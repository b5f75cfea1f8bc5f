/*
 * Reads one exhibit record from a VBlock: a length-prefixed name, one skipped byte, then
 * length-prefixed image data that VCache stores, keeping the image name it returns.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;

public final class VExhibit implements Serializable {
	private static final long serialVersionUID = -2947104449806852902L;
	private final String mExhibitName;
	private final String mExhibitImageName;
	
	VExhibit(VBlock array, boolean fromStudy) {		
		{
			int nameLen = 0;
			// Study data stores lengths with readInt and other data with readLen, so a wrong flag
			// puts every later read out of step.
			if (fromStudy) {
				nameLen = array.readInt();
			} else {
				nameLen = array.readLen();
			}
			mExhibitName = array.readString(nameLen);
		}
		array.skip(1);
		{
			int imgLen = 0;
			if (fromStudy) {
				imgLen = array.readInt();
			} else {
				imgLen = array.readLen();
			}
			mExhibitImageName = VCache.saveCachedImage(array, imgLen);
		}
	}

	public final String name() {
		return mExhibitName;
	}

	public final String imageName() {
		return mExhibitImageName;
	}
}
