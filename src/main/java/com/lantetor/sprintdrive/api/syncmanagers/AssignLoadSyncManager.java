/*
 * Assigns a load list to the current vehicle and driver, then reloads the load list. start runs
 * AssignLoadListTask, whose server call ends in assignLoadListCb. Any response there starts
 * GetLoadListTask, whose callback hands the response to SaveLoadListDataTask together with this
 * manager. If vehicle or user data is missing, either step ends early through onSuccess, and a
 * request failure goes to onError. Both success and error end in onAssignLoadFinished.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IAssignLoadSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignLoadSyncManager extends BaseSyncManager {
    private static final String TAG = AssignLoadSyncManager.class.getSimpleName();


    /**
     * May be null; every hook checks it before calling it.
     */
    private IAssignLoadSyncManagerCallback callback;

    /**
     * Id of the load list to assign; it is passed unchanged to the server call.
     */
    private String vehicle_load_list_id;


    public AssignLoadSyncManager(Context context, String vehicle_load_list_id,
                                 IAssignLoadSyncManagerCallback callback) {
        super(context);
        this.vehicle_load_list_id = vehicle_load_list_id;
        this.callback = callback;
    }


    @Override
    public void start() {
        doAssignLoad();
    }


    @Override
    protected void showMessage(String message) {
        if (callback != null) {
            callback.showMessage(message);
        }
    }


    @Override
    protected void onSuccess() {
        if (callback != null) {
            callback.onAssignLoadFinished();
        }
    }


    @Override
    protected void onError(String error_message) {
        if (callback != null) {
            callback.onAssignLoadFinished();
        }
    }


    private void doAssignLoad() {
        AssignLoadListTask task = new AssignLoadListTask(vehicle_load_list_id);
        task.execute();
    }


    private void doGetLoadList() {
        GetLoadListTask task = new GetLoadListTask();
        task.execute();
    }


    private class AssignLoadListTask extends AsyncTask<Void, Void, Void> {
        private String vehicle_load_list_id;


        public AssignLoadListTask(String vehicle_load_list_id) {
            this.vehicle_load_list_id = vehicle_load_list_id;
        }


        @Override
        protected Void doInBackground(Void... voids) {
            // Reads the user data and the vehicle id on the worker thread. Without either there is
            // nothing to assign, so the run is reported as finished and onSuccess is called from
            // this worker thread.
            UserData userData = UserDataUtils.getUserData(context);
            AppData appData = AppData.getInstance();
            if (appData.getVehicle_id() == null || userData == null) {
                onSuccess();
                return null;
            }
            // The ids are sent as decimal strings, and the result arrives in assignLoadListCb.
            api.assignLoadList(Long.toString(appData.getVehicle_id()),
                    Long.toString(userData.driver_id), vehicle_load_list_id,
                    assignLoadListCb);
            return null;
        }
    }


    private class GetLoadListTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "GetLoadListTask doInBackground");
            // Same guard as the assign step: with no vehicle id or no user data, the run ends
            // through onSuccess instead of fetching.
            if (appData.getVehicle_id() != null) {
                UserData userData = UserDataUtils.getUserData(context);
                if (userData != null) {
                    api.getLoadList(Long.toString(appData.getVehicle_id()),
                            Long.toString(userData.driver_id),
                            getLoadListCb);
                    return null;
                }
            }
            onSuccess();
            return null;
        }
    }


    private Callback<AssignLoadListResponse> assignLoadListCb = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
            // Any response, whatever its status or body, moves on to fetching the load list.
            doGetLoadList();
        }


        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            // An unresolvable host is reported with the connection message; every other failure
            // gets the generic one.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };


    private Callback<GetLoadListResponse> getLoadListCb = new Callback<GetLoadListResponse>() {
        @Override
        public void onResponse(Call<GetLoadListResponse> call, Response<GetLoadListResponse> response) {
            // The raw response, including any error status, is handed to SaveLoadListDataTask
            // along with this manager.
            SaveLoadListDataTask task = new SaveLoadListDataTask(context, AssignLoadSyncManager.this, response);
            task.execute();
        }


        @Override
        public void onFailure(Call<GetLoadListResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };
}
