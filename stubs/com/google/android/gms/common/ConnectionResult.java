// Stand-in for Google Play services' ConnectionResult (the library can't be had here): why a
// GoogleApiClient could not connect.
package com.google.android.gms.common;

public class ConnectionResult {
    /** The device offers no service the client asked for. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
