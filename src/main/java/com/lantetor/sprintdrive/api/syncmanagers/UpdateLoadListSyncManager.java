/*
 * Sends a vehicle's load list (an id plus its packages) to the server and replaces the local
 * load-list state with what the server returns, reporting to a weakly held callback. start() runs
 * an AsyncTask that first shows either a vehicle-checkout error or an updating message, then, only
 * if a vehicle id is set, sends the request with the current driver and vehicle ids. The response
 * handler clears load list id, route code and clients name before it reads the body, so any result
 * but success leaves them cleared. On success it stores the new values, notifications and
 * packages, then calls onSuccess.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.UpdateLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IUpdateLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateLoadListSyncManager extends BaseSyncManager {

    private static final String TAG = UpdateLoadListSyncManager.class.getSimpleName();

    /**
     * Held weakly, so results are dropped without notice if the callback has been collected.
     */
    private final WeakReference<IUpdateLoadListSyncManagerCallback> callbackRef;

    /**
     * Sent unchanged with the request together with packages; this class does not read either one
     * otherwise.
     */
    private String vehicle_load_list_id;
    private List<PackageDataModel> packages;

    private Callback<UpdateLoadListResponse> updateLoadListCb = new Callback<UpdateLoadListResponse>() {

        @Override
        public void onResponse(Call<UpdateLoadListResponse> call, Response<UpdateLoadListResponse> response) {

            // reset vehicle load list id before handling the response
            appData.setVehicle_load_list_id(null);
            // Both copies are cleared so that after any non-success response neither AppData nor
            // AppStateUtils keeps the previous id.
            AppStateUtils.setVehicle_load_list_id(context, null);

            // reset route code
            appData.setRoute_code(null);
            // AppData gets null for route code and clients name here, while AppStateUtils gets an
            // empty string.
            AppStateUtils.setRouteCode(context, "");

            // reset clients name
            appData.setClients_name(null);
            AppStateUtils.setClients_name(context, "");

            String errorMsg = null;

            UpdateLoadListResponse body = response.body();

            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    appData.setVehicle_load_list_id(body.vehicle_load_list_id);
                    AppStateUtils.setVehicle_load_list_id(context, body.vehicle_load_list_id);

                    appData.setRoute_code(body.route_code);
                    AppStateUtils.setRouteCode(context, body.route_code);

                    appData.setClients_name(body.clients_name);
                    AppStateUtils.setClients_name(context, body.clients_name);

                    DsaNotificationsData.saveNotifications(context, body.notifications);

                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    // Packages are stored under the driver id from AppData's user data.
                    db.saveLoadList(appData.getUserData().driver_id, body.packages);

                    onSuccess();

                } else {
                    // Server failures go straight to the callback and skip onError, so this
                    // message is not passed through formatErrorMessage; it is null if the server
                    // sent none.
                    errorMsg = body.error_message;

                    if (callbackRef != null) {
                        IUpdateLoadListSyncManagerCallback callback = callbackRef.get();
                        if(callback != null) {
                            callback.onUpdateLoadListSyncFailed(errorMsg);
                        }
                    }
                }
            } else {
                // A missing body is reported with the default string, also without
                // formatErrorMessage.
                errorMsg = context.getString(R.string.error_message_default);

                if (callbackRef != null) {
                    IUpdateLoadListSyncManagerCallback callback = callbackRef.get();
                    if(callback != null) {
                        callback.onUpdateLoadListSyncFailed(errorMsg);
                    }
                }
            }
        }

        @Override
        public void onFailure(Call<UpdateLoadListResponse> call, Throwable t) {
            logException(t);
            // An unknown host counts as a connection problem and gets the connection message; any
            // other throwable gets the default message. Both go through onError and are formatted.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    public UpdateLoadListSyncManager(Context context, String vehicle_load_list_id, List<PackageDataModel> packages, IUpdateLoadListSyncManagerCallback callback) {
        super(context);
        this.vehicle_load_list_id = vehicle_load_list_id;
        this.packages = packages;
        this.callbackRef = new WeakReference<>(callback);

        Log.d(TAG, "init");
    }

    @Override
    public void start() {
        Log.d(TAG, "start");
        doUpdateLoadList();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            IUpdateLoadListSyncManagerCallback callback = callbackRef.get();
            if(callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IUpdateLoadListSyncManagerCallback callback = callbackRef.get();
            if(callback != null) {
                callback.onUpdateLoadListSyncOk();
            }
        }
    }

    /**
     * The only path here that applies formatErrorMessage before the text reaches the callback.
     */
    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IUpdateLoadListSyncManagerCallback callback = callbackRef.get();
            if(callback != null) {
                callback.onUpdateLoadListSyncFailed(formatErrorMessage(error_message));
            }
        }
    }

    private void doUpdateLoadList() {

        Log.d(TAG, "doUpdateLoadList");

        DoUpdateLoadListTask doUpdateLoadListTask = new DoUpdateLoadListTask();
        doUpdateLoadListTask.execute();
    }

    /**
     * Splits the work so the status message is shown before the request is issued from the
     * background step.
     */
    private class DoUpdateLoadListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs before doInBackground; when no vehicle is checked out it shows the checkout error,
         * and doInBackground then returns without sending anything.
         */
        protected void onPreExecute() {
            super.onPreExecute();

            if(appData.getVehicle_id() == null) {
                showMessage(context.getString(R.string.error_message_checkout_vehicle));

            } else {
                showMessage(context.getString(R.string.label_loader_updating_load_list));
            }
        }

        protected Void doInBackground(Void... nothing) {

            // no vehicle checked out, the error message was already shown
            if (appData.getVehicle_id() == null) {
                return null;
            }

            // Driver and vehicle ids go out as decimal strings built from their long values; the
            // reply is handled by updateLoadListCb.
            api.updateLoadList(Long.toString(appData.getUserData().driver_id),
                    Long.toString(appData.getVehicle_id()),
                    vehicle_load_list_id,
                    packages,
                    updateLoadListCb);

            return null;
        }
    }
}
