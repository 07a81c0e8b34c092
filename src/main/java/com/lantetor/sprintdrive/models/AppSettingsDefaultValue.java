/*
 * Fallback values for app settings. Most are paired by name with a key in AppSettingsKey, but
 * DESTINATION_APT_DISTANCE_LIMIT and DESTINATION_DIST_LIMIT have no key there.
 */
package com.lantetor.sprintdrive.models;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public final class AppSettingsDefaultValue {

    public static final boolean SERVICES_HIGH_PRIORITY = false;

    public static final boolean USE_LOCATION_SERVICE = true;

    /**
     * Read as milliseconds, 720000 is 12 minutes, four times
     * AppSettingsMinValue.BG_SERVICE_INTERVAL_MINIMUM, and 300000 below is 5 minutes.
     */
    public static final long SERVICES_REFRESH_INTERVAL = 720000L;
    public static final long EARLY_PICKUP_THRESHOLD = 300000L;

    public static final float DESTINATION_APT_DISTANCE_LIMIT = 201.168f; // 1/8 mile

    public static final boolean RECORD_API_LOGS = true;

    public static final boolean RECORD_CONSOLE = true;

    /**
     * Taken from the device's default zone once, when the class is initialised; a later change to
     * the default zone does not update it.
     */
    public static final String TIMEZONE = TimeZone.getDefault().getID();

    public static final boolean SPEED_ALERT_ENABLE = true;

    public static final boolean IDLE_TIMEOUT_ENABLE = false;

    public static final int IDLE_TIMEOUT_INTERVAL = 25;

    public static final float DESTINATION_DIST_LIMIT = 50.0f;

    public static final boolean USE_BETA_TRACKING = false;

    public static final boolean NAVIGATOR_SPEECH_ENABLE = true;

    public static final boolean BUILT_IN_SCANNER = true;

    public static final long LAST_SPRINT_LIST_SYNC = 0L;

    public static final int LOCATION_LOG_INTERVAL = 25;

    public static final boolean SKIP_RFID_TAG = true;

    public static final int SKIP_RFID_TAG_DELAY = 0;

    /**
     * The reference is final, but the list is mutable and shared, so items added anywhere appear
     * to every reader.
     */
    public static final List<String> DSA_SCANNED_LABELS = new ArrayList<>();

    public static final boolean UI_MODE_TABBED = false;

    public static final boolean NO_SCAN_FINISH_SPRINT = false;

    public static final int NO_SCAN_FINISH_PHOTO_COUNT = 2;

    public static final String LAST_VEHICLE_CHECKLIST_DONE = null;
}
