/*
 * Lower bounds for settings; the matching defaults in AppSettingsDefaultValue (25, 25, 720000) all
 * exceed them.
 */
package com.lantetor.sprintdrive.models;

public final class AppSettingsMinValue {

    public final static int IDLE_TIMEOUT_INTERVAL = 5;
    public final static int LOCATION_LOG_INTERVAL = 5;
    public final static long BG_SERVICE_INTERVAL_MINIMUM = 180000L;
}
