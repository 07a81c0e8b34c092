/*
 * Keeps an estimate of server time by pairing a server timestamp with the device's
 * elapsed-realtime reading taken when it arrived, then adding the time elapsed since.
 * setServerTime records this anchor in memory and through SprintDriveServerTimeData; the
 * singleton's constructor reloads it, and getCurrentTime reads it. An anchor counts only while the
 * stored last-update time is within six hours of the wall clock. After that it is cleared and the
 * device clock is returned instead.
 */
package com.lantetor.sprintdrive.services.time;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lantetor.sprintdrive.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SprintDriveServerTime {
    private static final String TAG = SprintDriveServerTime.class.getSimpleName();

    private static SprintDriveServerTime instance = null;

    /**
     * Server time at the anchor and the elapsedRealtime value read at that moment; null and 0
     * together mean no anchor.
     */
    private Date serverDate = null;
    private long elapsedRealTime = 0;

    public static final SprintDriveServerTime getInstance(Context context) {
        if (instance == null) {
            instance = new SprintDriveServerTime(context);
        }
        return instance;
    }

    private SprintDriveServerTime(Context context) {
        // A persisted anchor is reused only while it is inside the window and was stored during the
        // current boot; otherwise the stored values are cleared.
        if (isTimeUpdated(context) && SprintDriveServerTimeData.getLastUpdate(context)
                >= System.currentTimeMillis() - SystemClock.elapsedRealtime()) {
            this.serverDate = SprintDriveServerTimeData.getServerDate(context);
            this.elapsedRealTime = SprintDriveServerTimeData.getTimerElapsedRealTime(context);
        } else {
            SprintDriveServerTimeData.setServerDate(context, null);
            SprintDriveServerTimeData.setTimerElapsedRealTime(context, 0);
        }
    }

    /**
     * True when the stored last-update wall time lies within six hours either side of now; a
     * never-written value of 0 gives false.
     */
    private boolean isTimeUpdated(Context context) {
        long lastUpdate = SprintDriveServerTimeData.getLastUpdate(context);
        long currentTime = System.currentTimeMillis();
        long timeDiff = Math.abs(currentTime - lastUpdate);

        String strLastUpdate = DateUtils.millisDateToString(TimeZone.getDefault(),
                lastUpdate, "MMMM dd, yyyy HH:mm:ss");
        String strCurrentTime = DateUtils.millisDateToString(TimeZone.getDefault(),
                currentTime, "MMMM dd, yyyy HH:mm:ss");

        Log.d(TAG, "isTimeUpdated lastUpdate=" + strLastUpdate
                + ", currentTime=" + strCurrentTime
                + ", timeDiff=" + DateUtils.convertDuration(context, timeDiff, true));

        // 60 * 60 * 6 * 1000 = 21,600,000 ms, six hours.
        return (timeDiff < (60 * 60 * 6 * 1000));
    }

    public void setServerTime(Context context, long millis) {
        if (context != null) {

            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(SprintDriveServerTimeData.TIMEZONE_SERVER));
            cal.setTimeInMillis(millis);
            this.serverDate = cal.getTime();
            // elapsedRealtime keeps counting through sleep and does not move when the wall clock
            // is changed, so the time elapsed since the anchor is measured with it.
            this.elapsedRealTime = SystemClock.elapsedRealtime();

            SprintDriveServerTimeData.setServerDate(context, this.serverDate);
            SprintDriveServerTimeData.setTimerElapsedRealTime(context, this.elapsedRealTime);
            // Refreshes the timestamp that isTimeUpdated checks, which restarts the six-hour
            // window.
            SprintDriveServerTimeData.setLastUpdate(context);
        }
    }

    public long getCurrentTime(Context context) {
        // A stale anchor is dropped from memory and storage; lastUpdate is left as it is, so the
        // anchor stays stale until the next setServerTime.
        if (!isTimeUpdated(context)) {
            SprintDriveServerTimeData.setServerDate(context, null);
            this.serverDate = null;

            SprintDriveServerTimeData.setTimerElapsedRealTime(context, 0);
            this.elapsedRealTime = 0;
        }
        long returnTime;
        if (this.serverDate == null) {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(SprintDriveServerTimeData.TIMEZONE_SERVER));
            // Without an anchor the device's own clock is used; the time zone does not change the
            // epoch millis that getTime returns.
            Date date = cal.getTime();
            returnTime = date.getTime();
        } else {
            long currentRealTime = SystemClock.elapsedRealtime();
            // Example: an anchor of 1,000,000 ms taken at elapsedRealtime 5,000, read again at
            // elapsedRealtime 65,000, gives 1,060,000.
            long diffRealTime = currentRealTime - elapsedRealTime;
            returnTime = this.serverDate.getTime() + diffRealTime;
        }

        String strCurrentTime = DateUtils.millisDateToString(TimeZone.getTimeZone(SprintDriveServerTimeData.TIMEZONE_SERVER),
                returnTime, "MMMM dd, yyyy HH:mm:ss");
        Log.d(TAG, "getCurrentTime=" + strCurrentTime);

        return returnTime;
    }

}
