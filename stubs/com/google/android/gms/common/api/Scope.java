/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Scope: an access scope
 * requested by a GoogleApiClient.
 */
package com.google.android.gms.common.api;

/**
 * Carries no scope string here, unlike Play services' Scope, which is built from one.
 */
public final class Scope {
}
