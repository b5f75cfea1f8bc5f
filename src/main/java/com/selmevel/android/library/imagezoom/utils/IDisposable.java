package com.selmevel.android.library.imagezoom.utils;

/**
 * Interface for disposable objects
 */
public interface IDisposable {
	/**
	 * Releases what the implementing object holds once it is no longer needed.
	 */
	public void dispose();
}
