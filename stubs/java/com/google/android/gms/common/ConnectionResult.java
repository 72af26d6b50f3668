// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult); Play services is absent here.
package com.google.android.gms.common;

/** Outcome of connecting a GoogleApiClient. */
public final class ConnectionResult {
    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
