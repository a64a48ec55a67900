// Stand-in for Google Play services' PutDataRequest, which these registries don't serve.
// Compile-only: DrawWatchFace declares a field of this type.
package com.google.android.gms.wearable;

/**
 * Empty, unlike Play services, which creates requests by path.
 */
public class PutDataRequest {
}
