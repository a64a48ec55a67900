// Stand-in for Google Play services' GoogleApiClient, which these registries don't serve.
// Compile-only: the two callback interfaces that DrawWatchFace implements. Nothing builds a client.
package com.google.android.gms.common.api;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Play services' class also has a builder and connect().
 */
public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
