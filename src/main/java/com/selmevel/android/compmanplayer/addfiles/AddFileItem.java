package com.selmevel.android.compmanplayer.addfiles;

import java.io.File;

/** Immutable item for an exam file together with its version numbers */
final class AddFileItem {
	protected final File file;
	/**
	 * Shown as ver.sub in the list: ver 2 and sub 1 read "2.1".
	 */
	protected final int ver;
	protected final int sub;
	
	protected AddFileItem( final File file, final int ver, final int sub ) {
		this.file = file;
		this.ver = ver;
		this.sub = sub;
	}
}
