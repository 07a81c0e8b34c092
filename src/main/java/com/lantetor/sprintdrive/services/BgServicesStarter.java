/*
 * Keeps a background service running while a positive user id is stored, and turns system
 * broadcasts into periodic checks of the app's background work. onCreate registers four receivers
 * on the application context for idle-mode, power-save, battery and screen-on broadcasts, and each
 * one calls checkServices; battery broadcasts also record the charge state and start
 * PowerMonitorService. checkServices stops the service once no user id is stored. Otherwise, when
 * enough time has passed since lastSchedule, it runs a background task that calls
 * MasterBgService.checkServices and updates lastSchedule. onStartCommand shows a foreground
 * notification only for a logged-in user and returns START_STICKY.
 */
package com.lantetor.sprintdrive.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.SplashScreenActivity;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.power.PowerMonitorService;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

public class BgServicesStarter extends IntentService {
    public static final String TAG = BgServicesStarter.class.getSimpleName();
    /**
     * Every start uses this id, so repeated startForeground calls replace one notification instead
     * of adding more.
     */
    private static final int NOTIFICATION_ID = 802;
    private AppData appData;

    /**
     * These receivers only log and call checkServices on the main thread; shouldCheckServices
     * decides whether any work follows.
     */
    private BroadcastReceiver idleModeBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG, "onReceive PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED");
            checkServices();
        }
    };
    private BroadcastReceiver powerSaveModeBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG, "onReceive PowerManager.ACTION_POWER_SAVE_MODE_CHANGED");
            checkServices();
        }
    };
    /**
     * BATTERY_CHANGED is a sticky broadcast, so this receiver fires right after registration and
     * onCreate leads to a first check.
     */
    private BroadcastReceiver batteryChangedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG, "onReceive android.intent.action.BATTERY_CHANGED");
            // Power info is stored before the check, so the check runs with the new battery
            // values.
            updatePowerInfo(c, i);
            checkServices();
        }
    };
    private BroadcastReceiver screenOnBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            Log.d(TAG, "onReceive android.intent.action.SCREEN_ON");
            checkServices();
        }
    };

    /**
     * Time in milliseconds of the last check started by CheckServicesTask. It starts at 0, so the
     * first timeDiff exceeds any interval. The background task writes it and the main thread reads
     * it.
     */
    private long lastSchedule = 0;

    /**
     * On API 26 and above the service is started only for a positive stored user id, because a
     * foreground-started service must call startForeground soon and onStartCommand does that only
     * for a logged-in user. Below API 26 it is started without that check. A null context does
     * nothing.
     */
    public static void activate(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, BgServicesStarter.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                if (getLoggedUserId(context) > 0)
                    context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public BgServicesStarter() {
        super(TAG);
    }

    /**
     * onStartCommand below does not call the superclass, so starts are not handed to the worker
     * thread and do not reach this method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Receivers are registered on the application context, so unregisterReceivers must use the
        // same context.
        registerReceivers();
        appData = AppData.getInstance();
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Each receiver is registered once in onCreate, and unregistering one that is not
        // registered throws IllegalArgumentException.
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without a user id, stopForeground(true) only removes the notification. The service keeps
        // running until checkServices calls stopSelf.
        if (getLoggedUserId(getApplicationContext()) > 0) {
            Log.d(TAG, "onStartCommand user is logged in");
            Intent notificationIntent = new Intent(this, SplashScreenActivity.class);
            Notification notification = null;
            String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
            PendingIntent pendingIntent;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = "DriveAppBGService";
                // Creating a channel whose id already exists makes no copy, so this runs on every
                // start.
                NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(chan);
            }
            // Tapping the notification opens SplashScreenActivity.
            pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notification = new Notification.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(R.string.label_notification_text))
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setContentIntent(pendingIntent)
                        .build();
            } else {
                notification = new Notification.Builder(getApplicationContext())
                        .setContentTitle(getText(R.string.app_name))
                        .setContentText(getText(R.string.label_notification_text))
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setContentIntent(pendingIntent)
                        .build();
            }
            // This call meets the startForegroundService requirement made by activate.
            startForeground(NOTIFICATION_ID, notification);
        } else {
            Log.d(TAG, "onStartCommand user is not logged in");
            stopForeground(true);
        }

        // The system recreates the service after killing it, possibly with a null intent, which is
        // never read here.
        return START_STICKY;
    }

    /**
     * Reads a long from a private preferences file and returns 0 when it is absent. Callers treat
     * only values above 0 as a logged-in user.
     */
    private static Long getLoggedUserId(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        long value = userPref.getLong("b64145fa89623d0c45c96380bc2bbe78", 0);

        return value;
    }


    /**
     * With no user, stopSelf leads to onDestroy, which unregisters the receivers. Otherwise the
     * work runs off the main thread in an AsyncTask.
     */
    private void checkServices() {
        if (getLoggedUserId(getApplicationContext()) > 0) {
            if (shouldCheckServices()) {
                CheckServicesTask checkServicesTask = new CheckServicesTask();
                checkServicesTask.execute();
            }
        } else {
            stopSelf();
        }

    }

    /**
     * The threshold is the settings interval plus three minutes. For example, an interval of
     * 600000 ms gives 780000; a broadcast 300000 ms after lastSchedule gives timeDiff 300000, so
     * it returns false.
     */
    private boolean shouldCheckServices() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getApplicationContext());
        long serviceSchedInterval = appSettings.getServicesRefreshIntervalValue() + 180000L;
        final long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastSchedule;

        Log.d(TAG, "serviceSchedInterval=" + serviceSchedInterval + ", currentTime=" + currentTime + ", timeDiff=" + timeDiff);
        if (timeDiff >= serviceSchedInterval) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * The strings are the platform broadcast actions for idle mode, power-save mode, battery
     * change and screen on.
     */
    private void registerReceivers() {
        Context c = this.getApplicationContext();
        c.registerReceiver(idleModeBr, new IntentFilter("android.os.action.DEVICE_IDLE_MODE_CHANGED"));
        c.registerReceiver(powerSaveModeBr, new IntentFilter("android.os.action.POWER_SAVE_MODE_CHANGED"));
        c.registerReceiver(batteryChangedBr, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
        c.registerReceiver(screenOnBr, new IntentFilter("android.intent.action.SCREEN_ON"));
    }

    private void unregisterReceivers() {
        Context c = this.getApplicationContext();
        c.unregisterReceiver(idleModeBr);
        c.unregisterReceiver(powerSaveModeBr);
        c.unregisterReceiver(batteryChangedBr);
        c.unregisterReceiver(screenOnBr);
    }

    /**
     * Charging includes the full status. The level is a percentage of scale: level 3 with scale 4
     * gives 75.0, and level 45 with scale 100 gives 45.0.
     */
    private void updatePowerInfo(Context context, Intent intent) {
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        float batteryLevel = (float) level / (float) scale * 100f;

        AppStateUtils.setBatteryLevel(context, batteryLevel);
        AppStateUtils.setIsCharging(context, isCharging);

        // PowerMonitorService is started on every battery broadcast, as a foreground service on
        // API 26 and above.
        if (context != null) {
            Intent powerSvcIntent = new Intent(this, PowerMonitorService.class);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(powerSvcIntent);
            } else {
                startService(powerSvcIntent);
            }
        }
    }

    /**
     * Runs on a background thread and drives MasterBgService. The first call creates that
     * singleton with the application context, which also schedules its alarm.
     */
    private class CheckServicesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            if (UserDataUtils.getUserData(getApplicationContext()) != null) {
                // lastSchedule moves only when user data exists, so without it the next broadcast
                // passes the throttle again at once.
                lastSchedule = System.currentTimeMillis();
            }

            MasterBgService masterBgService = MasterBgService.getInstance(getApplicationContext());
            if (masterBgService != null) {
                masterBgService.checkServices();
            }
            return null;
        }
    }

}
