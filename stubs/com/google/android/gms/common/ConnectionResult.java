// Stand-in for Google Play services' ConnectionResult, which these registries don't serve.
// Compile-only: DrawWatchFace names the type in its connection callbacks.
package com.google.android.gms.common;

/**
 * Empty, unlike Play services, whose class carries an error code.
 */
public class ConnectionResult {
}
