/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status: the outcome of a
 * call on the local Drive folder (0 is success).
 */
package com.google.android.gms.common.api;

/**
 * Exposes no status code or message, unlike Play services.
 */
public final class Status implements Result {

	public static final int SUCCESS = 0;
	public static final int INTERNAL_ERROR = 8;

	private final int statusCode;

	public Status(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean isSuccess() {
		return statusCode == SUCCESS;
	}

	public Status getStatus() {
		return this;
	}
}
