/*
 * Stand-in for Google Play services' com.google.android.gms.drive.Contents: the open contents of
 * a file of the local Drive folder.
 */
package com.google.android.gms.drive;

import java.io.InputStream;

public final class Contents {

	private final InputStream stream;

	Contents(InputStream stream) {
		this.stream = stream;
	}

	public InputStream getInputStream() {
		return stream;
	}
}
