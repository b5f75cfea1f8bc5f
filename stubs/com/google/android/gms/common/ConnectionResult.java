/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (Drive API).
 * It carries the reason a connection to the local Drive folder failed; it has no resolution.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	/** The Drive folder property is unset or names no folder. */
	public static final int DEVELOPER_ERROR = 10;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Always false here, while in Play services resolvable errors such as sign-in required return
	 * true.
	 */
	public boolean hasResolution() {
		return false;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * There is nothing the user can do from here, so no activity is started.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
