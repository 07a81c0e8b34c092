/*
 * Constant strings for the OK and ZERO_RESULTS response statuses.
 */
package com.lantetor.sprintdrive.api.google;

public final class GoogleApiStatus {
    public static final String OK = "OK";
    public static final String ZERO_RESULTS = "ZERO_RESULTS";
}
