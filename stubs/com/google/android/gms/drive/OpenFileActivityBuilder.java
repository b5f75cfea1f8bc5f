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

	private String[] mimeTypes;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent(client.getContext(), OpenFileActivity.class);
		intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
