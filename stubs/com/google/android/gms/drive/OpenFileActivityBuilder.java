/*
 * Stand-in for Google Play services' com.google.android.gms.drive.OpenFileActivityBuilder: builds
 * the IntentSender that opens the picker of the local Drive folder (OpenFileActivity).
 */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {

	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	OpenFileActivityBuilder() {
	}

	/** The picker lists every file of the folder, so the types are not kept. */
	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		// Does not require a connected client, where Play services throws IllegalStateException.
		Intent intent = new Intent(client.getContext(), OpenFileActivity.class);
		return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
				.getIntentSender();
	}
}
