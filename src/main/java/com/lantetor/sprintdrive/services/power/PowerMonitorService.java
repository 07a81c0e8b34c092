/*
 * Records battery charge or drain rates as attributes on a Firebase Performance trace named
 * "power". onCreate stores the starting battery level and time and starts the trace. Each start
 * request runs checkPowerInfo, which records a rate only when over a minute has passed and the
 * level has changed, then resets the baseline and starts a new trace.
 */
package com.lantetor.sprintdrive.services.power;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.SprintDriveLifeCycleObserver;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

public class PowerMonitorService extends IntentService {
    private static final String TAG = PowerMonitorService.class.getSimpleName();

    private final static String CHARGE_RATE = "charge_rate";
    private final static String DRAIN_RATE = "drain_rate";
    private final static String POWER = "power";

    private float prevPercent;
    private long lastUpdate;

    private Trace powerTrace;

    public PowerMonitorService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastUpdate = System.currentTimeMillis();
        prevPercent = AppStateUtils.getBatteryLevel(getApplicationContext());
        startTrace();
        Log.d(TAG, "onCreate");
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        checkPowerInfo();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d(TAG, "onHandleIntent");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void startTrace() {
        powerTrace = FirebasePerformance.getInstance().newTrace(POWER);
        powerTrace.start();
    }

    private void endTrace() {
        if (null != powerTrace) {
            powerTrace.stop();
        }
    }

    /**
     * Example: prevPercent 80, now 77, 5.5 minutes since lastUpdate. timeDiff 330000 exceeds
     * 60000, minDiff becomes 5 by integer division, rate is -3 / 5 = -0.6, and the entry goes
     * under drain_rate.
     */
    private void checkPowerInfo() {

        Context context = getApplicationContext();
        AppStateUtils.isCharging(context);
        float percent = AppStateUtils.getBatteryLevel(context);
        long current = System.currentTimeMillis();

        float percentDiff = percent - prevPercent;

        long timeDiff = Math.abs(current - lastUpdate);
        if (timeDiff > 60000) {
            long minDiff = timeDiff / 1000 / 60;
            float rate = percentDiff / minDiff;
            // An unchanged level leaves the baseline as is, so the interval keeps growing until
            // the level moves.
            if (percentDiff != 0) {
                StringBuilder sb = new StringBuilder("");
                SprintDriveLifeCycleObserver.AppState appState = AppData.getInstance().getAppState();
                if (null == appState) {
                    // A missing app state is reported as DESTROYED.
                    appState = SprintDriveLifeCycleObserver.AppState.DESTROYED;
                }
                appendTrace(sb, "state", appState.toString());

                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // isInteractive exists from API 20; older versions fall back to isScreenOn.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        appendTrace(sb, "screen_on", Boolean.toString(powerManager.isInteractive()));
                    } else {
                        appendTrace(sb, "screen_on", Boolean.toString(powerManager.isScreenOn()));
                    }
                }

                appendTrace(sb, "logged_in", Boolean.toString(null != UserDataUtils.getUserData(context)));
                appendTrace(sb, "rate", Float.toString(rate));

                if (percentDiff > 0) {
                    powerTrace.putAttribute(CHARGE_RATE, sb.toString());
                } else {
                    powerTrace.putAttribute(DRAIN_RATE, sb.toString());
                }
                Log.d(TAG, sb.toString());

                prevPercent = percent;
                lastUpdate = current;

                // Each recorded rate closes its trace and a fresh one starts for the next
                // interval.
                endTrace();
                startTrace();
            }
        }
    }

    /**
     * Joins key=value pairs with "|" only between entries, giving for example
     * state=DESTROYED|screen_on=true|logged_in=false|rate=-0.6.
     */
    private void appendTrace(StringBuilder sb, String key, String value) {
        if (sb.length() > 0) {
            sb.append("|");
        }
        sb.append(key + "=" + value);
    }
}
