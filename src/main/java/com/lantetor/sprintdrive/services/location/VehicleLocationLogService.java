/*
 * Uploads stored vehicle location records to the server one at a time, oldest first, through a
 * single lazily created instance. execute starts a background task when user data exists and no
 * upload is in flight. The task reads the oldest record, stamps it with the current vehicle id and
 * passes it to the API with one shared callback. On a success result the callback deletes that
 * record and calls execute again for the next one. An error result, a missing body, missing user
 * or vehicle data, or an empty store each post a retry to a private handler thread after ten
 * seconds.
 */
package com.lantetor.sprintdrive.services.location;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CreateVehicleLocationLogResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.VehicleLocationModel;
import com.lantetor.sprintdrive.services.logging.LogService;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleLocationLogService {

    /**
     * Delay in milliseconds before a retry or recheck; 10000 is ten seconds.
     */
    private static final long WAIT_TIME = 10000L;

    public static final String TAG = VehicleLocationLogService.class.getSimpleName();

    private static VehicleLocationLogService instance = null;

    private Context context;
    private SprintDriveAPIWrapper api;
    private LogService log;
    private HandlerThread handlerThread;
    private Handler handler;
    private SendVehicleLocationLogCallback callback;
    /**
     * Set by execute when it launches a task and cleared by the callback or restarter; while it is
     * true, execute returns without starting another task.
     */
    private boolean isActive;

    /**
     * Runs while user data is missing; it calls execute without clearing isActive, so it cannot
     * start a second upload while one is active.
     */
    private Runnable starter = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    /**
     * Clears isActive before calling execute, so the retry runs even after a path that left the
     * flag set, such as an error result.
     */
    private Runnable restarter = new Runnable() {
        @Override
        public void run() {
            isActive = false;
            execute();
        }
    };

    /**
     * The context passed on the first call is the one the instance keeps.
     */
    public static VehicleLocationLogService getInstance(final Context context) {
        if (null == instance) {
            instance = new VehicleLocationLogService(context);
        }
        return instance;
    }

    private VehicleLocationLogService(Context context) {
        callback = new SendVehicleLocationLogCallback();
        this.context = context;
        log = LogService.getInstance(context);
        api = SprintDriveAPIWrapper.getInstance(context);
        // Delayed retries run on this thread's looper, so execute can also be reached from there
        // as well as from callbacks.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        log.appendConsole(TAG, "init");
        // Uploading starts as soon as the instance is created.
        execute();
    }

    private void execute() {
        log.appendConsole(TAG, "execute");
        AppData appData = AppData.getInstance();
        // Checked before isActive, so without user data a recheck is queued every ten seconds
        // whatever the flag holds.
        if (null == appData.getUserData()) {
            handler.postDelayed(starter, WAIT_TIME);
            return;
        }
        if (isActive) {
            return;
        }
        isActive = true;
        SendVehicleLocationLogTask task = new SendVehicleLocationLogTask();
        task.execute();
    }

    private class SendVehicleLocationLogTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            AppData appData = AppData.getInstance();
            if (null == appData.getUserData() ||
                    null == appData.getVehicle_id()) {
                handler.postDelayed(restarter, WAIT_TIME);
                return null;
            }
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            // Asks for one record, the oldest; because a record is deleted only on success, a
            // failed record is sent again first.
            List<VehicleLocationModel> vehicleLocations = db.getOldestLocationLog(1);
            log.appendConsole(TAG, "found logs=" + vehicleLocations.size());
            if (0 < vehicleLocations.size()) {
                VehicleLocationModel vehicleLocation = vehicleLocations.get(0);
                vehicleLocation.vehicle_id = appData.getVehicle_id();
                // The shared callback remembers this record so that onResponse deletes exactly it.
                callback.setVehicleLocation(vehicleLocation);
                log.appendConsole(TAG, "Send log id=" + vehicleLocation.location_log_id + ", latitude=" + vehicleLocation.latitude +
                        ", longitude=" + vehicleLocation.longitude + ", timestamp=" + vehicleLocation.timestamp);
                api.createVehicleLocationLog(vehicleLocation, callback);
            } else {
                handler.postDelayed(restarter, WAIT_TIME);
            }
            return null;
        }
    }

    private class SendVehicleLocationLogCallback implements Callback<CreateVehicleLocationLogResponse> {
        private VehicleLocationModel vehicleLocation;

        public void setVehicleLocation(VehicleLocationModel vehicleLocation) {
            this.vehicleLocation = vehicleLocation;
        }

        @Override
        public void onResponse(Call<CreateVehicleLocationLogResponse> call, Response<CreateVehicleLocationLogResponse> response) {
            CreateVehicleLocationLogResponse body = response.body();
            if (null != body) {
                String result = body.result;
                log.appendConsole(TAG, "SendVehicleLocationLogCallback onResponse result=" + result);
                // A null result becomes empty, so the comparison below treats it as an error
                // instead of throwing.
                result = result == null ? "" : result;
                if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    if (null != vehicleLocation) {
                        SprintDriveDb db = SprintDriveDb.getInstance(context);
                        db.deleteVehicleLocation(vehicleLocation);
                    }
                } else {
                    log.appendConsole(TAG, "SendVehicleLocationLogCallback onResponse error_message=" + response.body().error_message);
                    handler.postDelayed(restarter, WAIT_TIME);
                    return;
                }
                // Sends the next record at once; a failed record is still the oldest, so it is
                // retried first after a wait.
                isActive = false;
                execute();
            } else {
                // Without a body, as for a non-2xx response, the flag is cleared and a retry is
                // posted after the wait.
                isActive = false;
                log.appendConsole(TAG, "SendVehicleLocationLogCallback onResponse error_message=" + context.getString(R.string.error_message_default));
                handler.postDelayed(restarter, WAIT_TIME);
            }
        }

        @Override
        public void onFailure(Call<CreateVehicleLocationLogResponse> call, Throwable t) {
            // Network or conversion failures retry at once, with no delay.
            log.appendConsole(TAG, "onFailure");
            isActive = false;
            execute();
        }
    }
}
