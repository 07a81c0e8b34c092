/*
 * Runs off the main thread to apply a load-list server response to local state, then reports to
 * the sync manager that started it. When a response exists, the stored load list of the AppData
 * driver is deleted first. A success body then writes load list id, route code and clients name to
 * both AppData and AppStateUtils, saves notifications and packages, and refreshes two list-view
 * models before calling the manager's onSuccess. Any other outcome falls through to a shared block
 * that clears those three values and all notifications and calls onError.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.os.AsyncTask;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.logging.LogService;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.lang.ref.WeakReference;
import java.util.Map;

import retrofit2.Response;

/**
 * Handles saving/processing of load list data that was retrieved from server.
 */
public class SaveLoadListDataTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = SaveLoadListDataTask.class.getSimpleName();

    private LogService log;

    /**
     * May be null; that case is logged and handled as a failure.
     */
    private Response<GetLoadListResponse> response;

    private Context context;

    /**
     * Held weakly, so a manager collected before the task finishes receives no result.
     */
    private final WeakReference<BaseSyncManager> syncManagerRef;

    public SaveLoadListDataTask(Context context, BaseSyncManager syncManager, Response<GetLoadListResponse> response) {
        this.context = context;
        this.syncManagerRef = new WeakReference<>(syncManager);
        this.response = response;

        this.log = LogService.getInstance(context);
        log.appendConsole(TAG, "init");
    }

    protected Void doInBackground(Void... nothing) {
        log.appendConsole(TAG, "doInBackground");

        AppData appData = AppData.getInstance();
        BaseSyncManager syncManager = null;
        if(syncManagerRef != null) {
            syncManager = syncManagerRef.get();
        }
        // Used as the failure text unless the server sends its own error_message.
        String error_message = context.getString(R.string.error_message_default);

        if (response != null) {

            SprintDriveDb db = SprintDriveDb.getInstance(context);
            // The old rows are deleted before the body is checked, so a null body or a failure
            // result also leaves the driver with no stored load list.
            if (appData.getUserData() != null) {
                db.deleteLoadList(appData.getUserData().driver_id);
            }

            GetLoadListResponse body = response.body();

            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    appData.setVehicle_load_list_id(body.vehicle_load_list_id);
                    AppStateUtils.setVehicle_load_list_id(context, body.vehicle_load_list_id);

                    appData.setRoute_code(body.route_code);
                    AppStateUtils.setRouteCode(context, body.route_code);

                    appData.setClients_name(body.clients_name);
                    AppStateUtils.setClients_name(context, body.clients_name);

                    // Reads back the id just stored; only a positive id sets the checklist flag,
                    // and a null or zero id leaves the flag as it was.
                    if(AppStateUtils.getVehicle_load_list_id(context) != null
                            && AppStateUtils.getVehicle_load_list_id(context).longValue() > 0) {
                        // driver has performed vehicle checklist
                        appData.setVehicleChecklistDone(true);
                    }

                    if (body.notifications != null) {
                        DsaNotificationsData.saveNotifications(context, body.notifications);
                    }

                    // User data comes from UserDataUtils here rather than AppData; if it is null
                    // the packages are not saved and control falls through to the failure block,
                    // which clears the values just set.
                    UserData userData = UserDataUtils.getUserData(context);
                    if (userData != null) {
                        Map<String, PackageDataModel> packs = body.packages;
                        db.saveLoadList(userData.driver_id, packs);

                        // With no manager to notify, the view-data refresh is skipped too, though
                        // the packages stay saved.
                        if (syncManager != null) {
                            log.appendConsole(TAG, "onSuccess syncManager packs=" + packs.size());
                            refreshLoadListViewData();
                        } else {
                            log.appendConsole(TAG, "onSuccess syncManager is null");
                        }
                        // Returning here keeps the success path out of the clearing block below.
                        return null;
                    }

                } else {
                    log.appendConsole(TAG, "body.error_message=" + body.error_message);
                    // A null error_message keeps the default text.
                    if(body.error_message != null) {
                        error_message = body.error_message;
                    }
                }
            }
        } else {
            log.appendConsole(TAG, "response is null");
        }

        // Reached on a null response, a null body, a non-success result or missing user data; it
        // resets all three values in both AppData and AppStateUtils so none from an earlier load
        // list remains.
        appData.setVehicle_load_list_id(null);
        AppStateUtils.setVehicle_load_list_id(context, null);

        appData.setRoute_code("");
        AppStateUtils.setRouteCode(context, "");

        appData.setClients_name("");
        AppStateUtils.setClients_name(context, "");

        DsaNotificationsData.clearAll(context);

        if (syncManager != null) {
            syncManager.onError(error_message);
        } else {
            log.appendConsole(TAG, "onError syncManager is null");
        }

        return null;
    }

    /**
     * Runs the two view-data updates in sequence: DsaSprintListViewData starts only after
     * SprintListViewData reports done, and onSuccess fires only after both. The manager is read
     * from the weak reference again at that point because it may have been collected while the
     * updates ran.
     */
    private void refreshLoadListViewData() {
        SprintListViewData.getInstance(context).update(new ISprintListViewDataCallback() {
            @Override
            public void onUpdateData() {
                DsaSprintListViewData.getInstance(context).update(new ISprintListViewDataCallback() {
                    @Override
                    public void onUpdateData() {
                        if(syncManagerRef != null) {
                            BaseSyncManager syncManager = syncManagerRef.get();
                            if(syncManager != null) {
                                syncManager.onSuccess();
                            }
                        }
                    }
                });
            }
        });
    }
}
