/*
 * Accepts an offered load list for the current vehicle and driver by chaining three Retrofit
 * calls: assignLoadList, then notifyAcceptedLoadList, then getLoadList. Each call is started only
 * from the success branch of the previous response handler. The three calls share the vehicle id
 * and driver id from appData and the offered list id passed to the constructor. The final response
 * replaces the load list id, route code and clients name in both appData and AppStateUtils, and
 * writes the packages to SprintDriveDb. A non-success result, an empty body or a transport failure
 * stops the chain and goes to the callback's failure method.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.api.NotifyAcceptedLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGetOfferedLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will accept an offered load
 * list and get it asynchronously.
 *
 */
public class GetOfferedLoadListSyncManager extends BaseSyncManager {
    private static final String TAG = GetOfferedLoadListSyncManager.class.getSimpleName();

    /**
     * Held weakly, so if the listener has been collected, every notification below is silently
     * dropped instead of keeping it alive.
     */
    private final WeakReference<IGetOfferedLoadListSyncManagerCallback> callbackRef;

    /**
     * Id of the offered list; it is sent to both the assign call and the notify call.
     */
    private String vehicle_load_list_id;

    public GetOfferedLoadListSyncManager(Context context, String vehicle_load_list_id,
                                         IGetOfferedLoadListSyncManagerCallback callback) {
        super(context);
        this.vehicle_load_list_id = vehicle_load_list_id;
        callbackRef = new WeakReference<>(callback);
        Log.d(TAG, "init");
    }

    @Override
    public void start() {
        // Only the first request is issued here, so start returns before any outcome is known; the
        // later steps run from the Retrofit callbacks.
        doAssignLoadList();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            // Each notifier repeats this check, so a cleared reference simply skips the
            // notification.
            IGetOfferedLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IGetOfferedLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onGetOfferedLoadListSyncManagerOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IGetOfferedLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onGetOfferedLoadListSyncManagerFailed(error_message);
            }
        }
    }

    /**
     * Does the call to the web service "assignLoadList"
     */
    private void doAssignLoadList() {
        // Ids go to the server as decimal strings, e.g. vehicle id 42 becomes "42".
        api.assignLoadList(
                Long.toString(appData.getVehicle_id()),
                Long.toString(appData.getUserData().driver_id),
                vehicle_load_list_id,
                assignLoadListResponseCb);
    }

    /**
     * Handle the server response on the assignLoadList call.
     */
    private Callback<AssignLoadListResponse> assignLoadListResponseCb = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
            AssignLoadListResponse data = response.body();
            if (data != null) {
                // The result is compared case-insensitively with the SUCCESS value; any other
                // result passes the server's error_message through unchanged.
                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    doNotifyAcceptedLoadList();
                } else {
                    onError(data.error_message);
                }
            } else {
                // A null body, such as from a response Retrofit could not parse into the type,
                // gets the generic error text.
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            // This step also reports the throwable through the base class's logException before
            // printing the stack trace.
            logException(t);
            t.printStackTrace();
            // A host that cannot be resolved usually means no network, so it gets the
            // connection-specific message; every other failure gets the generic one.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Does the call to the web service "notifyAcceptedLoadList"
     */
    private void doNotifyAcceptedLoadList() {
        api.notifyAcceptedLoadList(vehicle_load_list_id, notifyAcceptedLoadListCb);
    }

    /**
     * Handle the server response on the notifyAcceptedLoadList call.
     */
    private Callback<NotifyAcceptedLoadListResponse> notifyAcceptedLoadListCb = new Callback<NotifyAcceptedLoadListResponse>() {
        @Override
        public void onResponse(Call<NotifyAcceptedLoadListResponse> call,
                               Response<NotifyAcceptedLoadListResponse> response) {
            NotifyAcceptedLoadListResponse data = response.body();
            if (data != null) {
                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // The list is fetched only after the server has confirmed the acceptance
                    // notice.
                    doGetLoadList();
                } else {
                    onError(data.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<NotifyAcceptedLoadListResponse> call, Throwable t) {
            t.printStackTrace();
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Does the call to the web service "getLoadList"
     */
    private void doGetLoadList() {
        // With no vehicle id, the fetch is skipped and the flow reports success, leaving stored
        // list data unchanged.
        if(appData.getVehicle_id() != null) {
            api.getLoadList(
                    Long.toString(appData.getVehicle_id()),
                    Long.toString(appData.getUserData().driver_id),
                    getLoadListResponseCb);
        } else {
            onSuccess();
        }
    }

    /**
     * Handle the server response on the getLoadList call.
     */
    private Callback<GetLoadListResponse> getLoadListResponseCb = new Callback<GetLoadListResponse>() {
        @Override
        public void onResponse(Call<GetLoadListResponse> call, Response<GetLoadListResponse> response) {
            // Reset the load list id, route code and clients names
            appData.setVehicle_load_list_id(null);
            // The old values are cleared before the body is checked. As a result, an error or an
            // empty body also leaves the list id, route code and clients name empty in memory and
            // in storage.
            AppStateUtils.setVehicle_load_list_id(context, null);
            appData.setRoute_code("");
            AppStateUtils.setRouteCode(context, "");
            appData.setClients_name("");
            AppStateUtils.setClients_name(context, "");

            GetLoadListResponse data = response.body();
            if (data != null) {
                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // Each value is written both to appData and through AppStateUtils so that the
                    // in-memory and stored state agree.
                    appData.setVehicle_load_list_id(data.vehicle_load_list_id);
                    AppStateUtils.setVehicle_load_list_id(context, data.vehicle_load_list_id);
                    appData.setRoute_code(data.route_code);
                    AppStateUtils.setRouteCode(context, data.route_code);
                    appData.setClients_name(data.clients_name);
                    AppStateUtils.setClients_name(context, data.clients_name);

                    // Packages are saved under the driver id; without user data the flow fails
                    // with an empty error message.
                    if (appData.getUserData() != null) {
                        Map<String, PackageDataModel> packs = data.packages;
                        SprintDriveDb db = SprintDriveDb.getInstance(context);
                        db.saveLoadList(appData.getUserData().driver_id, packs);
                        onSuccess();
                    } else {
                        onError("");
                    }
                } else {
                    // Delete the stored load list
                    if (appData.getUserData() != null) {
                        // On a non-success result, the driver's stored packages are deleted to
                        // match the cleared list id.
                        SprintDriveDb db = SprintDriveDb.getInstance(context);
                        db.deleteLoadList(appData.getUserData().driver_id);
                    }
                    onError(data.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetLoadListResponse> call, Throwable t) {
            // Failures map to the same connection and generic messages as the assign step.
            t.printStackTrace();
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

}
