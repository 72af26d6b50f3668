// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult); Play services is absent here.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/** A result made on demand: by {@link #await} on the caller's thread, or for a callback on the main looper. */
public abstract class PendingResult<R> {
    /** Makes the result (may block, e.g. on the Geocoder). */
    protected abstract R compute();

    /** Blocks until the result is made; the timeout is not enforced. */
    public R await(long time, TimeUnit units) {
        return compute();
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(compute()));
    }
}
