// Stand-in for Google Play services (com.google.android.gms.common.api.Status); Play services is absent here.
package com.google.android.gms.common.api;

/** Result status of an API call; codes <= 0 are success (0 = SUCCESS, 8 = INTERNAL_ERROR). */
public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Status RESULT_INTERNAL_ERROR = new Status(8);

    private final int statusCode;

    private Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
