/*
 * Checks once a second on a dedicated background thread whether the last-interaction timestamp
 * stored in preferences is older than the configured idle timeout minus five seconds. When it is,
 * a local broadcast is sent and checking stops until tick is called again. Otherwise the checker
 * calls tick to schedule the next check. Checks are scheduled only while AppData holds user data.
 */
package com.lantetor.sprintdrive.services.useractivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;

public class UserInteractionTimer {
    private static final String TAG = UserInteractionTimer.class.getSimpleName();

    private static UserInteractionTimer instance = null;

    private Context context = null;
    private Handler handler = null;
    private HandlerThread handlerThread = null;

    /**
     * True while a checker run is pending; volatile because tick callers and the handler thread
     * both read and write it.
     */
    private volatile boolean isStarted = false;

    public static UserInteractionTimer getInstance(Context context) {
        if (instance == null) {
            instance = new UserInteractionTimer(context);
        }
        return instance;
    }

    private UserInteractionTimer(Context context) {
        this.context = context;
        this.isStarted = false;

        this.handlerThread = new HandlerThread(TAG);
        this.handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
    }

    private Runnable timerChecker = new Runnable() {
        public void run() {
            SharedPreferences pref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
            // A missing timestamp defaults to now, so the difference is about zero and no timeout
            // fires.
            long lastUpdate = pref.getLong("2379280a0c54f3713c44ccdc08009e25", System.currentTimeMillis());
            AppSettingsModel settingModel = AppSettingsModel.getInstance(context);
            if (settingModel.isIdleTimeoutEnableValue()) {
                // Example: an interval of 60 gives 55,000 ms; an interval of 5 or less gives a
                // threshold of 0 or below, so the first check fires.
                long threshold = (settingModel.getIdleTimeoutIntervalValue() - 5) * 1000L;
                long timeDiff = Math.abs(System.currentTimeMillis() - lastUpdate);

                if (timeDiff >= threshold) { // idle timeout

                    Log.d(TAG, "Idle Timeout!!");
                    Intent bcastIntent = new Intent(UserInteractionTimerBroadcast.UPDATE_DATA.getValue());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(bcastIntent);

                    // Cleared without reposting, so the loop ends after one broadcast.
                    isStarted = false;
                    return;
                }
            }
            // Must be cleared before tick, whose guard would otherwise return without reposting.
            isStarted = false;
            tick();
        }
    };

    /**
     * The synchronized check-and-set keeps at most one checker pending; with no user data nothing
     * is posted, and a running loop ends at its next check.
     */
    public synchronized void tick() {
        if (AppData.getInstance().getUserData() != null) {
            if (isStarted) {
                return;
            }
            isStarted = true;
            handler.postDelayed(timerChecker, 1000);
        }
    }
}
