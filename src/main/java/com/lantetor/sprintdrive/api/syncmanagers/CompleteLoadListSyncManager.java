/*
 * Closes and then completes the current vehicle load list on the server, clears the local sprint
 * stages in between, and finally refreshes the load list. The chain runs in a strict order. On
 * success, closeLoadListCb runs ClearSprintStagesTask, and its onPostExecute sends the complete
 * request. A successful complete clears notifications, broadcasts, and starts a
 * LoadListSyncManager. That manager's result decides whether the caller gets
 * onCompleteLoadListSyncOk or onCompleteLoadListSyncFailed. Both server calls here are started
 * from AsyncTask workers, and any server error or failure ends the chain through onError without
 * running the later steps.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CloseLoadListResponse;
import com.lantetor.sprintdrive.api.CompleteLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ICompleteLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.utils.AppStateUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompleteLoadListSyncManager extends BaseSyncManager {
    private static final String TAG = CompleteLoadListSyncManager.class.getSimpleName();


    /**
     * Held weakly so this manager does not keep the caller alive. Once the caller is collected,
     * messages and results are dropped silently.
     */
    private final WeakReference<ICompleteLoadListSyncManagerCallback> callbackRef;

    /**
     * Created on first use and reused if doUpdateLoadList runs again.
     */
    private LoadListSyncManager loadListSyncManager;


    public CompleteLoadListSyncManager(Context context,
                                       ICompleteLoadListSyncManagerCallback callback) {
        super(context);
        callbackRef = new WeakReference<>(callback);
        log.appendConsole(TAG, "init");
    }


    @Override
    public void start() {
        log.appendConsole(TAG, "start");
        doSendCloseLoadListRequest();
    }


    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            ICompleteLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }


    @Override
    protected void onSuccess() {
        log.appendConsole(TAG, "onSuccess");
        if (callbackRef != null) {
            ICompleteLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onCompleteLoadListSyncOk();
            }
        }
    }


    @Override
    protected void onError(String error_message) {
        log.appendConsole(TAG, "onError=" + error_message);
        if (callbackRef != null) {
            ICompleteLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onCompleteLoadListSyncFailed(error_message);
            }
        }
    }


    private void doSendCloseLoadListRequest() {
        log.appendConsole(TAG, "doCloseLoadListRequest");
        // Precondition for the whole chain: the vehicle id, the driver id and the stored load list
        // id must all be set. Otherwise the caller gets the generic error and no request is sent.
        if (appData.getVehicle_id() == null || appData.getUserData().driver_id == null
                || AppStateUtils.getVehicle_load_list_id(context) == null) {
            onError(context.getString(R.string.error_message_default));
            return;
        }
        SendCloseLoadListRequestTask task = new SendCloseLoadListRequestTask();
        task.execute();
    }


    private void doSendCompleteLoadListRequest() {
        log.appendConsole(TAG, "doSendCompleteLoadListRequest");
        SendCompleteLoadListRequestTask sendCompleteLoadListRequestTask = new SendCompleteLoadListRequestTask();
        sendCompleteLoadListRequestTask.execute();
    }


    private void doClearSprintStages() {
        log.appendConsole(TAG, "doClearSprintStages");
        ClearSprintStagesTask task = new ClearSprintStagesTask();
        task.execute();
    }


    private void doUpdateLoadList() {
        log.appendConsole(TAG, "doUpdateLoadList");
        // Created lazily, so repeated refreshes reuse one manager and its callback.
        if (loadListSyncManager == null) {
            loadListSyncManager = new LoadListSyncManager(context, loadListSyncManagerCb);
        }

        loadListSyncManager.start();
    }


    private class SendCloseLoadListRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            log.appendConsole(TAG, "SendCompleteLoadListRequestTask doInBackground");

            // These values were checked non-null before this task was started. Long.toString
            // unboxes them, so they must still be set when the task runs.
            Long vehicle_id = appData.getVehicle_id();
            Long driver_id = appData.getUserData().driver_id;
            Long vehicle_load_list_id = AppStateUtils.getVehicle_load_list_id(context);

            // The result comes back in closeLoadListCb.
            api.closeLoadList(Long.toString(vehicle_id), Long.toString(driver_id),
                    Long.toString(vehicle_load_list_id), closeLoadListCb);
            return null;
        }
    }


    private class SendCompleteLoadListRequestTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            log.appendConsole(TAG, "SendCompleteLoadListRequestTask doInBackground");
            Long vehicle_id = appData.getVehicle_id();
            Long driver_id = appData.getUserData().driver_id;
            Long vehicle_load_list_id = AppStateUtils.getVehicle_load_list_id(context);

            // If any id has gone missing since the close step, the complete request is skipped and
            // the chain goes straight to the load list refresh instead of to onError.
            if (vehicle_id == null ||
                    driver_id == null ||
                    vehicle_load_list_id == null) {
                doUpdateLoadList();
            } else {
                api.completeLoadList(Long.toString(vehicle_id), Long.toString(driver_id),
                        Long.toString(vehicle_load_list_id), completeLoadListCb);
            }
            return null;
        }
    }


    private class ClearSprintStagesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the worker thread. With no database instance the clear is skipped, but the
            // chain still continues.
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            if (db != null) {
                db.clearSprintStages();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            doSendCompleteLoadListRequest();
        }
    }


    private Callback<CloseLoadListResponse> closeLoadListCb = new Callback<CloseLoadListResponse>() {
        @Override
        public void onResponse(Call<CloseLoadListResponse> call, Response<CloseLoadListResponse> response) {
            CloseLoadListResponse body = response.body();
            if (body != null) {
                String result = body.result;
                log.appendConsole(TAG, "Callback<CloseLoadListResponse> onResponse result=" + result);
                if (result != null) {
                    // A result counts as success only when it matches ResultType.SUCCESS ignoring
                    // case. Any other value fails with the server's error_message if one is
                    // present.
                    if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                        doClearSprintStages();
                    } else {
                        onError(body.error_message != null ? body.error_message
                                : context.getString(R.string.error_message_default));
                    }
                } else {
                    // A body without a result field is treated as a failure.
                    onError(context.getString(R.string.error_message_default));
                }
            } else {
                // A null body, as Retrofit gives for an error HTTP status, also fails with the
                // generic message.
                log.appendConsole(TAG, "Callback<CloseLoadListResponse> onResponse body is null");
                onError(context.getString(R.string.error_message_default));
            }
        }
        @Override
        public void onFailure(Call<CloseLoadListResponse> call, Throwable t) {
            log.appendConsole(TAG, "Callback<CloseLoadListResponse> onFailure");
            // The throwable is written to the log service and to standard error before it is
            // mapped to a message.
            logException(t);
            t.printStackTrace();

            // An unresolved host gets the connection message; everything else gets the generic
            // message.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };


    private Callback<CompleteLoadListResponse> completeLoadListCb = new Callback<CompleteLoadListResponse>() {
        @Override
        public void onResponse(Call<CompleteLoadListResponse> call, Response<CompleteLoadListResponse> response) {
            // Only a success result counts: notifications are cleared, the broadcast goes out and
            // the refresh runs. An error status (null body) or any other result stops the flow.
            log.appendConsole(TAG, "Callback<CompleteLoadListResponse> onResponse");
            CompleteLoadListResponse body = response.body();
            if (body == null || !ResultType.SUCCESS.getValue().equalsIgnoreCase(body.result)) {
                // The server's error_message is used when the body exists and carries one;
                // otherwise the generic message is used.
                onError(body != null && body.error_message != null ? body.error_message
                        : context.getString(R.string.error_message_default));
                return;
            }

            // Clear all Dsa notifications
            DsaNotificationsData.clearAll(context);

            // A local broadcast with this action reaches only receivers registered in this
            // process. The same action goes out again when the refresh ends, so on this path
            // receivers get it twice.
            Intent completedLoadList = new Intent("1d07dcf2754b7ab308d8fbf40458d1f9");
            LocalBroadcastManager.getInstance(context).sendBroadcast(completedLoadList);

            // The refresh runs last, and its outcome, not this response, decides what the caller
            // is told.
            doUpdateLoadList();
        }


        @Override
        public void onFailure(Call<CompleteLoadListResponse> call, Throwable t) {
            log.appendConsole(TAG, "Callback<CompleteLoadListResponse> onFailure");
            logException(t);
            t.printStackTrace();

            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };


    /**
     * Receives the refresh result and turns it into this manager's final outcome.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {
        @Override
        public void onLoadListSyncOk() {
            log.appendConsole(TAG, "ILoadListSyncManagerCallback onLoadListSyncOk");
            Intent completedLoadList = new Intent("1d07dcf2754b7ab308d8fbf40458d1f9");
            LocalBroadcastManager.getInstance(context).sendBroadcast(completedLoadList);

            // This is the only place in this manager that reports success to the caller.
            onSuccess();
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            log.appendConsole(TAG, "ILoadListSyncManagerCallback onLoadListSyncFailed");
            // A failure still broadcasts, so receivers hear of the completion even when the
            // refresh failed, and the refresh's error text is passed through unchanged.
            Intent completedLoadList = new Intent("1d07dcf2754b7ab308d8fbf40458d1f9");
            LocalBroadcastManager.getInstance(context).sendBroadcast(completedLoadList);

            onError(error_message);
        }

        @Override
        public void showMessage(String message) {
            // Messages from the inner manager are forwarded to this manager's own caller.
            CompleteLoadListSyncManager.this.showMessage(message);
        }
    };
}
