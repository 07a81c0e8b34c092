package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will get the load list
 * asynchronously.
 *
 */
public class LoadListSyncManager extends BaseSyncManager {
    private static final String TAG = LoadListSyncManager.class.getSimpleName();

    private final WeakReference<ILoadListSyncManagerCallback> callbackRef;
    private SprintDriveDb db;
    private Hashtable<String, String> trackingLogTypes;

    public LoadListSyncManager(Context context, ILoadListSyncManagerCallback callback) {
        super(context);
        callbackRef = new WeakReference<>(callback);
        db = SprintDriveDb.getInstance(context);
        // The tracking log type map is read once, when the manager is built. Types stored later
        // are not seen by this instance.
        trackingLogTypes = db.getTrackingLogTypes();
        log.appendConsole(TAG, "init");
    }

    @Override
    public void start() {
        log.appendConsole(TAG, "start");
        doGetLoadList();
    }

    @Override
    protected void showMessage(String message) {
        log.appendConsole(TAG, "showMessage");
        if (callbackRef != null) {
            ILoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            } else {
                log.appendConsole(TAG, "showMessage callback is null");
            }
        } else {
            log.appendConsole(TAG, "showMessage callbackRef is null");
        }
    }

    @Override
    protected void onSuccess() {
        log.appendConsole(TAG, "onSuccess");
        if (callbackRef != null) {
            ILoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onLoadListSyncOk();
            } else {
                log.appendConsole(TAG, "onSuccess callback is null");
            }
        } else {
            log.appendConsole(TAG, "onSuccess callbackRef is null");
        }
    }

    @Override
    protected void onError(String error_message) {
        log.appendConsole(TAG, "onError");
        if (callbackRef != null) {
            ILoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                // Only errors pass through formatErrorMessage before reaching the callback.
                callback.onLoadListSyncFailed(formatErrorMessage(error_message));
            } else {
                log.appendConsole(TAG, "onError callback is null");
            }
        } else {
            log.appendConsole(TAG, "onError callbackRef is null");
        }
    }

    /**
     * Does the call to the web service "getLoadList",
     * executes an AsyncTask in order to get the older tracking
     * log without negatively blocking the UI thread.
     */
    private void doGetLoadList() {
        log.appendConsole(TAG, "doGetLoadList");
        // A new task is created on every call because an AsyncTask instance can be executed only
        // once.
        GetLoadListTask getLoadListTask = new GetLoadListTask();
        getLoadListTask.execute();
    }

    /**
     * This class executes an AsyncTask in order to get the older tracking
     * log without negatively blocking the UI thread.
     */
    private class GetLoadListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            log.appendConsole(TAG, "GetLoadListTask onPreExecute");
            // The loader message is shown only when a vehicle is set, matching the check in
            // doInBackground that otherwise skips the fetch.
            if(appData.getVehicle_id() != null) {
                showMessage(context.getString(R.string.label_loader_getting_load_list));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            log.appendConsole(TAG, "GetLoadListTask doInBackground");

            // The server is called only if four things hold: a vehicle is set, user data is
            // stored, no sprint is being finished, and no picked-up, antech pickup or delivered
            // log is stored. In every other case success is reported without a request.
            if(appData.getVehicle_id() != null) {
                UserData userData = UserDataUtils.getUserData(context);
                if (userData != null) {
                    if (!appData.isFinishingSprint()) {

                        String log_picked_up = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
                        String log_antech_picked_up = trackingLogTypes.get(TrackingLogType.ANTECH_PICKUP.getValue());
                        String log_delivered = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());

                        // This list includes ANTECH_PICKUP, while onResponse checks only PICKED_UP
                        // and DELIVERED.
                        List<String> package_tracking_log_type_ids = new ArrayList<>();
                        package_tracking_log_type_ids.add(log_picked_up);
                        package_tracking_log_type_ids.add(log_antech_picked_up);
                        package_tracking_log_type_ids.add(log_delivered);

                        PackageTrackingLogModel trackingLogModel = db.getOldestTrackingLogWithTypes(
                                userData.driver_id, package_tracking_log_type_ids);
                        if (trackingLogModel == null) {

                            api.getLoadList(
                                    Long.toString(appData.getVehicle_id()),
                                    Long.toString(userData.driver_id),
                                    getLoadListCb);
                            // Returns early so success is not reported here. Completion comes
                            // later through getLoadListCb.
                            return null;

                        } else {
                            log.appendConsole(TAG, "GetLoadListTask has pending tracking logs");
                        }
                    } else {
                        log.appendConsole(TAG, "GetLoadListTask app is finishing sprints");
                    }
                }
            }

            onSuccess();
            return null;
        }
    }

    /**
     * Handle the server response on the getLoadList call.
     */
    private Callback<GetLoadListResponse> getLoadListCb = new Callback<GetLoadListResponse>() {
        @Override
        public void onResponse(Call<GetLoadListResponse> call,
                               Response<GetLoadListResponse> response) {
            // The "null" text keeps equalsIgnoreCase and the log line from failing when there is
            // no body.
            String result = "null";

            if (response != null && response.body() != null) {
                result = response.body().result;
            }
            // "N/A" is logged when the result is not success or the id is absent.
            String vehicle_load_list_id = "N/A";
            if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                GetLoadListResponse body = response.body();
                if (body != null) {
                    Long l_vehicle_load_list_id = body.vehicle_load_list_id;
                    if (l_vehicle_load_list_id != null) {
                        vehicle_load_list_id = Long.toString(l_vehicle_load_list_id);
                    }
                }
            }
            log.appendConsole(TAG, "getLoadListCb onResponse result=" + result + ", vehicle_load_list_id=" + vehicle_load_list_id);

            // With a missing or empty type map, the response is not saved and success is reported.
            if (trackingLogTypes != null && trackingLogTypes.size() != 0) {

                Long log_picked_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
                // Pending logs are checked again when the response arrives. If a picked-up or
                // delivered log is pending, the response is discarded and success is reported.
                boolean hasPending = db.hasPendingTrackingLogType(log_picked_up);
                if (!hasPending) {
                    Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
                    hasPending = db.hasPendingTrackingLogType(log_delivered);
                }

                log.appendConsole(TAG, "getLoadListCb onResponse hasPending=" + hasPending);
                if (!hasPending) {
                    // This is the only branch that hands the response on for saving. Every other
                    // branch reports success without saving.
                    SaveLoadListDataTask saveLoadListDataTask = new SaveLoadListDataTask(
                            context, LoadListSyncManager.this, response);
                    saveLoadListDataTask.execute();
                } else {
                    onSuccess();
                }
            } else {
                log.appendConsole(TAG, "getLoadListCb onResponse trackingLogTypes null");
                onSuccess();
            }
        }

        @Override
        public void onFailure(Call<GetLoadListResponse> call, Throwable t) {
            if (t != null) {
                log.appendConsole(TAG, "getLoadListCb onFailure " + t.getLocalizedMessage());
                logException(t);
            }
            // Every failure, not only an unknown host, gets the connection message. Logging is
            // skipped when t is null.
            onError(context.getString(R.string.error_message_connection_default));
        }
    };

}
