package com.lantetor.sprintdrive.utils;

import android.content.Context;

import com.lantetor.sprintdrive.models.AppSettingsModel;

/**
 * Static access to AppSettingsModel.
 */
public final class AppSettingsUtils {

    /**
     * Stores the time of the last sprint-list sync, the value the sprint lists read through
     * getLastSprintListSyncValue. 0 makes the next list refresh at once.
     */
    public static void setLastSync(Context context, long timemillis) {
        AppSettingsModel.getInstance(context).setLastSprintListSyncValue(timemillis);
    }

    public static boolean builtInNavigation(Context context) {
        return AppSettingsModel.getInstance(context).builtInNavigation();
    }

    public static void setBuiltInNavigation(Context context, boolean enable) {
        AppSettingsModel.getInstance(context).setBuiltInNavigation(enable);
    }

    /**
     * In milliseconds.
     */
    public static long getEarlyPickupThreshold(Context context) {
        return AppSettingsModel.getInstance(context).getEarlyPickupThreshold();
    }
}
