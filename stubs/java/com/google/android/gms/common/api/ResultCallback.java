// Stand-in for Google Play services (com.google.android.gms.common.api.ResultCallback); Play services is absent here.
package com.google.android.gms.common.api;

/** Receives the result of a PendingResult on the main thread. */
public interface ResultCallback<R> {
    void onResult(R result);
}
