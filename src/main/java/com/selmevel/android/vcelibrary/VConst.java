/*
 * Shared string keys used as cache file names and name prefixes, plus integer codes for node
 * kinds.
 */
package com.selmevel.android.vcelibrary;

public final class VConst {

	/**
	 * `VCache` compares this with the text before the first dot of a file name to find the package
	 * file.
	 */
	public static String PACKAGE = "package";
	public static String STATE = "state";
	public static String HSTATE = "hstate";
	public static String AUTOSTATE = "autostate";
	/**
	 * File name under which `VCache` stores question counters.
	 */
	public static String QCOUNTERS = "qcount";

    public static final int NODE_RED_TRIANGLE = 0;
	public static final int NODE_GREEN_TRIANGLE = 1;
	public static final int NODE_BLUE_SQUARE = 2;
	public static final int NODE_ORANGE_SQUARE = 3;
	public static final int NODE_GREEN_CIRCLE = 4;
	public static final int NODE_RED_CIRCLE = 5;
	public static final int NODE_FOLDER = 6;

}
