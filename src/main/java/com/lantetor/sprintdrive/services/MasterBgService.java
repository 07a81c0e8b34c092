/*
 * Process-wide singleton that sets the alarm which restarts BgServicesStarter and starts or pauses
 * the location and logging services. The first getInstance call stores its context and schedules
 * the alarm, and later calls return the same object. scheduleAlarm keeps its own lastSchedule, so
 * it re-arms the alarm only once the refresh interval plus three minutes has passed. checkServices
 * refreshes server time, re-arms the alarm in high-priority mode, then starts location updates
 * when user data exists or pauses them when it does not.
 */
package com.lantetor.sprintdrive.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.location.SprintDriveLocationService;
import com.lantetor.sprintdrive.services.location.VehicleLocationLogService;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.services.usersession.UserSessionManager;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.util.TimeZone;

public final class MasterBgService {

    private static final String TAG = MasterBgService.class.getSimpleName();
    private static MasterBgService instance = null;
    private static final int REQUEST_CODE_SCHEDULE_ALARM = 1099;
    /**
     * Starting at 0 means the call from the constructor always schedules.
     */
    private long lastSchedule = 0;

    /**
     * This is the context of the first caller; BgServicesStarter passes the application context.
     */
    private Context context;

    /**
     * Singleton getInstance() method to pass context dependency to this class
     */
    public static final MasterBgService getInstance(Context c) {
        // Later calls ignore c and return the existing instance.
        if (instance == null) {
            instance = new MasterBgService(c);
        }
        return instance;
    }

    private MasterBgService(Context c) {
        this.context = c;
        Log.d(TAG, "init");
        scheduleAlarm();
    }

    /**
     * Example: with an interval value of 600000 ms, the threshold is 780000, so a call 300000 ms
     * after the last schedule does nothing.
     */
    private void scheduleAlarm() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
        final long serviceSchedInterval = appSettings.getServicesRefreshIntervalValue() + 180000L;
        final long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastSchedule;
        Log.d(TAG, "scheduleAlarm serviceSchedInterval=" + serviceSchedInterval + ", timeDiff=" + timeDiff);

        if (timeDiff >= serviceSchedInterval) {
            Log.d(TAG, "scheduleAlarm on "
                    + DateUtils.millisDateToString(TimeZone.getDefault(),
                    currentTime,
                    "MMMM d, yyyy hh:mm:ss a"));
            lastSchedule = currentTime;
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(context, BgServicesStarter.class);
            PendingIntent pendingIntent;
            // An alarm set with an equal PendingIntent replaces the earlier one, so rescheduling
            // never stacks alarms.
            pendingIntent = PendingIntent.getService(context, REQUEST_CODE_SCHEDULE_ALARM, notificationIntent, 0);

            boolean serviceHighPriority = appSettings.isServicesHighPriorityValue();
            // Exact alarms fire once, so checkServices re-arms them in high-priority mode.
            // Otherwise an inexact repeating alarm starting now is set, and only the constructor
            // sets it.
            if (serviceHighPriority) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API-23
                    // This alarm also fires while the device is idle in Doze.
                    alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            currentTime + serviceSchedInterval, pendingIntent);
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API-19
                    alarm.setExact(AlarmManager.RTC_WAKEUP,
                            currentTime + serviceSchedInterval, pendingIntent);
                    return;
                }
            }
            // Fallback when exact alarms are not requested or not available
            alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    currentTime,
                    serviceSchedInterval,
                    pendingIntent);
        }
    }

    /**
     * Starts or pauses the background services depending on whether user data is available.
     */
    public void checkServices() {
        Log.d(TAG, "checkServices");
        // Server time is refreshed first; its result is not used in this method.
        SprintDriveServerTime.getInstance(context).getCurrentTime(context);

        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
        boolean serviceHighPriority = appSettings.isServicesHighPriorityValue();
        // Only high-priority mode needs re-arming, because its exact alarm fires once.
        if (serviceHighPriority) {
            scheduleAlarm();
        }

        // The call only makes sure the singleton exists; the returned object is discarded.
        UserSessionManager.getInstance(context);
        UserData user = UserDataUtils.getUserData(context);

        SprintDriveLocationService driveLocationService = SprintDriveLocationService.getInstance(context);
        if (user != null) {
            if (driveLocationService != null) {
                driveLocationService.startLocationUpdate();
            }

            // These are created for the logged-in user; the returned objects are not kept.
            TrackingLogService.getInstance(context);
            VehicleLocationLogService.getInstance(context);

        } else {
            if (driveLocationService != null)
                driveLocationService.pauseLocationUpdate();
        }
    }
}
