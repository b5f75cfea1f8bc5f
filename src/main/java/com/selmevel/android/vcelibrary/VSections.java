/*
 * Maps section numbers to the section names read from the file; when a number repeats, the last
 * name read is kept.
 */
package com.selmevel.android.vcelibrary;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public final class VSections extends Hashtable<Integer, String> implements Serializable {
	private static final long serialVersionUID = -826057157983909502L;
	
	VSections(VBytes bytes){
		String name;
		int nr;
		int n = bytes.readInt();
		for (int i = 0; i < n; ++i){
			nr = bytes.readInt();
			name = bytes.readString();
			super.put(nr, name);
		}
	}

	/**
	 * Builds an array indexed by section number, holding 0 for each present number and -1 for
	 * gaps, with index 0 always 0. Keys 1 and 3 give [0, 0, -1, 0], and an empty table gives [0].
	 */
	public int[] arrayOfSectionNrs(){
		int maxKey = 0;
		Enumeration<Integer> keys = keys();
		int key = 0;;
		while (keys.hasMoreElements()){
			key = keys.nextElement();
			if (key > maxKey) maxKey = key;
		}
		int[] sectionsArray = new int[maxKey+1];
		Arrays.fill(sectionsArray, -1);
		keys = keys();
		while (keys.hasMoreElements()){
			key = keys.nextElement();
			sectionsArray[key] = 0; 
		}
		sectionsArray[0] = 0;
		return sectionsArray;
	}
}
