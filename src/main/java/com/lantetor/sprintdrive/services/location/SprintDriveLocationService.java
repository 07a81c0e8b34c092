/*
 * Keeps one process-wide connection to the fused location provider through GoogleApiClient and
 * spreads each accepted fix across the app. A fix from onConnected or onLocationChanged is stored
 * in AppData and AppStateUtils, triggers a reverse geocode and, once the log interval has passed,
 * a CreateTrackingLogAsync run, and is announced by local broadcast. startLocationUpdate drives
 * the sequence: if the client is not connected it connects and returns, and onConnected calls it
 * again to register for updates. Connection failures and missing permission are retried later on a
 * private handler thread.
 */
package com.lantetor.sprintdrive.services.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.ReverseGeocodeSync;

import java.util.Timer;

public class SprintDriveLocationService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener
{
    public final static String TAG = SprintDriveLocationService.class.getSimpleName();

    /**
     * Delay of 60 s before retrying startLocationUpdate when fine-location permission is missing.
     */
    private final static long TIME_LOCATION_ACTIVE = 60000;
    private final static long TIME_LOCATION_PAUSED = 4000;

    private static SprintDriveLocationService instance = null;
    private Context context;
    private AppData appData;
    /**
     * Runs delayed retries of startLocationUpdate on its own HandlerThread, off the main thread.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    private GoogleApiClient gapiClient;
    private LogService log;
    private Timer timer;
    /**
     * True from a successful request for updates until pauseLocationUpdate; it prevents
     * registering this listener twice.
     */
    private boolean isUpdating;

    // retries starting location updates when posted to the handler
    private Runnable locationServiceStarter = new Runnable() {
        @Override
        public void run() {
            startLocationUpdate();
        }
    };

    /**
     * The Context from the first call is kept for the process lifetime, and later arguments are
     * ignored.
     */
    public static SprintDriveLocationService getInstance(Context context) {
        if (instance == null) {
            instance = new SprintDriveLocationService(context);
        }
        return instance;
    }

    /**
     * Builds the client without connecting it; the first startLocationUpdate call connects it.
     */
    private SprintDriveLocationService(Context context) {
        this.context = context;
        this.appData = AppData.getInstance();
        this.log = LogService.getInstance(context);
        this.isUpdating = false;

        gapiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        log.appendConsole(TAG, "init");
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        log.appendConsole(TAG, "onConnected");

        Location lastLocation = null;
        try {
            // Without location permission getLastLocation throws SecurityException. The exception
            // is caught and the method continues as if there were no last fix.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(gapiClient);
        } catch (SecurityException ex) {
            ex.printStackTrace();
        }

        if (lastLocation != null) {
            log.appendConsole(TAG, "lastLocation=(" + lastLocation.getLatitude() + ", " + lastLocation.getLongitude() + ")");

            AppSettingsModel appSettings = AppSettingsModel.getInstance(context);

            // With the setting off, the cached fix is not stored, but updates still start and
            // CONNECTED is still broadcast.
            if (!appSettings.isUseLocationServiceValue()) {
                log.appendConsole(TAG, "Location service updates skipped by user");
                startLocationUpdate();
                Intent intent = new Intent(SprintDriveLocationServiceBroadcast.CONNECTED.getValue());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                return;
            }

            appData.setCurrentLocation(lastLocation);

            AppStateUtils.setLastLocation(context, lastLocation);

            // This runs after the stores above because CreateTrackingLogAsync reads the fix from
            // AppData.
            sendLocation();

            Intent intent = new Intent(SprintDriveLocationServiceBroadcast.LOCATION_UPDATE.getValue());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        // Also reached when there is no last fix, so updates start either way.
        startLocationUpdate();

        Intent intent = new Intent(SprintDriveLocationServiceBroadcast.CONNECTED.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onConnectionSuspended(int i) {
        log.appendConsole(TAG, "onConnectionSuspended");

        Intent intent = new Intent(SprintDriveLocationServiceBroadcast.SUSPENDED.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            log.appendConsole(TAG, "onLocationChanged=(" + location.getLatitude() + ", " + location.getLongitude() + ") speed=" + location.getSpeed());

            AppSettingsModel appSettings = AppSettingsModel.getInstance(context);

            // While the setting is off, fixes are dropped here but the subscription stays active.
            if (!appSettings.isUseLocationServiceValue()) {
                log.appendConsole(TAG, "Location service updates skipped by user");
                return;
            }

            appData.setCurrentLocation(location);

            AppStateUtils.setLastLocation(context, location);

            sendLocation();

            Intent intent = new Intent(SprintDriveLocationServiceBroadcast.LOCATION_UPDATE.getValue());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        log.appendConsole(TAG, "onConnectionFailed");

        Intent intent = new Intent(SprintDriveLocationServiceBroadcast.CONNECT_FAILED.getValue());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // try again after 20 seconds
        handler.postDelayed(locationServiceStarter, 20000);
    }

    /**
     * Synchronized because it is called from main-thread callbacks and from the handler-thread
     * retry. After connect() it returns without registering; registration happens when onConnected
     * calls back into this method.
     */
    public synchronized void startLocationUpdate() {

        if (gapiClient == null) {
            log.appendConsole(TAG, "startLocationUpdate gapiClient is null");
            return;
        }

        if (!gapiClient.isConnected()) {
            log.appendConsole(TAG, "startLocationUpdate client is not connected... initializing connection");
            gapiClient.connect();
            return;
        }

        if (!isUpdating) {

            // Requesting updates without the permission would throw SecurityException, so the call
            // is retried every 60 s until the permission is granted.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                log.appendConsole(TAG, "startLocationUpdate permission has not been granted... will not start location update");
                handler.postDelayed(locationServiceStarter, TIME_LOCATION_ACTIVE);
                return;
            }

            log.appendConsole(TAG, "startLocationUpdate");

            isUpdating = true;

            LocationRequest locationRequest = LocationRequest.create();
            // Asks for a fix about every 5 s and accepts them as often as every 1 s. Callbacks run
            // on the main looper, not the handler thread.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(gapiClient, locationRequest, this, Looper.getMainLooper());
        } else {
            log.appendConsole(TAG, "startLocationUpdate already updating");
        }
    }

    /**
     * Reverse geocodes every accepted fix, then applies the same threshold as
     * CreateTrackingLogAsync before creating a task. With fixes every 5 s and a 30 s setting
     * (35000 ms threshold), a task starts only after about 35 s have passed since the last log.
     */
    private void sendLocation() {

        reverseLocation();

        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);

        long currentTime = System.currentTimeMillis();
        long timeInterval = Math.abs(currentTime - appSettings.getLastLocationLogValue());
        // add 5 seconds to the configured interval
        long logInterval = (appSettings.getLocationLogIntervalValue() + 5) * 1000L;
        log.appendConsole(TAG, "sendLocation timeInterval=" + timeInterval + ", logInterval=" + logInterval);

        if (timeInterval >= logInterval) {
            CreateTrackingLogAsync createTrackingLog = new CreateTrackingLogAsync(context);
            createTrackingLog.execute();
        }
    }

    /**
     * Stops delivery to this listener but leaves the client connected, so startLocationUpdate can
     * resubscribe without reconnecting.
     */
    public synchronized void pauseLocationUpdate() {
        if (isUpdating) {
            log.appendConsole(TAG, "pauseLocationUpdate");
            LocationServices.FusedLocationApi.removeLocationUpdates(gapiClient, this);
            isUpdating = false;
        }
    }

    private void reverseLocation() {
        ReverseGeocodeSync sync = new ReverseGeocodeSync(context);
        sync.execute();
    }

    /**
     * On API 28 and later, LocationManager is asked directly. Older versions read
     * Settings.Secure.LOCATION_MODE, where a missing value counts as OFF and any other mode counts
     * as enabled.
     */
    public static boolean isDeviceLocationEnabled(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm.isLocationEnabled();

        } else {
            int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }
}
