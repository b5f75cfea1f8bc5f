/*
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveApi (the local Drive
 * folder, see Drive).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

public interface DriveApi {

	interface ContentsResult extends Result {
		Contents getContents();
	}

	OpenFileActivityBuilder newOpenFileActivityBuilder();

	DriveFile getFile(GoogleApiClient client, DriveId id);
}
