/*
 * Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
 * error dialog shown when the local Drive folder cannot be reached.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import com.google.android.gms.drive.Drive;

public class GooglePlayServicesUtil {

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		// Always builds a dialog, where Play services returns null for an invalid error code.
		return new AlertDialog.Builder(activity)
			.setTitle("Google Drive")
			.setMessage("No Drive folder (error " + errorCode + "). Set the system property "
					+ Drive.FOLDER_PROPERTY + " to a folder.")
			.setPositiveButton(android.R.string.ok, null)
			.create();
	}
}
