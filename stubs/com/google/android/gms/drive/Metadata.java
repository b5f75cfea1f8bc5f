/*
 * Stand-in for Google Play services' com.google.android.gms.drive.Metadata: the name and kind of
 * an entry of the local Drive folder.
 */
package com.google.android.gms.drive;

public final class Metadata {

	private final String title;
	private final boolean folder;

	Metadata(String title, boolean folder) {
		this.title = title;
		this.folder = folder;
	}

	public String getTitle() {
		return title;
	}

	public boolean isFolder() {
		return folder;
	}
}
