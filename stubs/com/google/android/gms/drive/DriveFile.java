/*
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveFile: a file of the local
 * Drive folder (see Drive).
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface DriveFile extends DriveResource {

	int MODE_READ_ONLY = 268435456;

	interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	PendingResult<DriveApi.ContentsResult> openContents(GoogleApiClient client, int mode,
			DownloadProgressListener listener);

	PendingResult<Status> discardContents(GoogleApiClient client, Contents contents);
}
