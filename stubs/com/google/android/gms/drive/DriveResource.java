/*
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveResource.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {

	interface MetadataResult extends Result {
		Metadata getMetadata();
	}

	PendingResult<MetadataResult> getMetadata(GoogleApiClient client);
}
