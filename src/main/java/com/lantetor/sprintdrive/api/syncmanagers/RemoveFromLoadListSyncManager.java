/*
 * Removes one entry from the vehicle load list on the server, then downloads the load list again,
 * and reports the combined outcome to a weakly held callback. start() sends the remove request
 * with the four ids given to the constructor. A successful response hands control to a
 * LoadListSyncManager, whose ok or failure result is passed on through onSuccess or onError. A
 * failed step ends the chain with a message to the callback's failure method, and in this class
 * onSuccess is reached only from the load-list callback.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.RemoveFromLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IRemoveFromLoadListSyncManagerCallback;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RemoveFromLoadListSyncManager extends BaseSyncManager {

    private String driver_id;
    private String vehicle_id;
    private String vehicle_load_list_id;
    private String sprint_id;

    /**
     * Held weakly so a pending request does not keep the callback reachable; if it has been
     * collected, every result is dropped without notice.
     */
    private final WeakReference<IRemoveFromLoadListSyncManagerCallback> callbackRef;

    /**
     * Handles the remove request: a success result moves on to the load-list download, any other
     * result passes on the server's error_message, and a missing body uses the default error
     * string.
     */
    private Callback<RemoveFromLoadListResponse> removeFromLoadListCb = new Callback<RemoveFromLoadListResponse>() {

        @Override
        public void onResponse(Call<RemoveFromLoadListResponse> call, Response<RemoveFromLoadListResponse> response) {

            RemoveFromLoadListResponse body = response.body();

            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    doSyncLoadList();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<RemoveFromLoadListResponse> call, Throwable t) {
            // Reached when no response was received at all, so the connection error string is
            // reported instead of the default one.
            logException(t);
            onError(context.getString(R.string.error_message_connection_default));
        }
    };

    /**
     * Created on the first successful removal and reused if this manager is started again.
     */
    private LoadListSyncManager loadListSyncManager;

    /**
     * Routes the follow-up load-list sync into this manager's own success and failure paths; its
     * progress messages are ignored, so the callback gets none during the download.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {

        @Override
        public void onLoadListSyncOk() {
            RemoveFromLoadListSyncManager.this.onSuccess();
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            RemoveFromLoadListSyncManager.this.onError(error_message);
        }

        @Override
        public void showMessage(String message) {

        }
    };

    public RemoveFromLoadListSyncManager(Context context, String driver_id, String vehicle_id,
                                         String vehicle_load_list_id, String sprint_id, IRemoveFromLoadListSyncManagerCallback callback) {
        super(context);
        this.driver_id = driver_id;
        this.vehicle_id = vehicle_id;
        this.vehicle_load_list_id = vehicle_load_list_id;
        this.sprint_id = sprint_id;
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void start() {
        doRemoveFromLoadList();
    }

    @Override
    protected void showMessage(String message) {
        // Each forwarding method reads the weak reference again at call time and does nothing if
        // the callback is gone.
        if (callbackRef != null) {
            IRemoveFromLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IRemoveFromLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onRemoveFromLoadListSyncManagerOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IRemoveFromLoadListSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onRemoveFromLoadListSyncManagerFailed(error_message);
            }
        }
    }

    private void doRemoveFromLoadList() {

        // The reply arrives in removeFromLoadListCb, which decides whether the load list is
        // downloaded next.
        api.removeFromLoadList(driver_id, vehicle_id, vehicle_load_list_id, sprint_id, removeFromLoadListCb);
    }

    private void doSyncLoadList() {
        // Creating the manager only once avoids a new instance and new callback each time a
        // removal succeeds.
        if(loadListSyncManager == null) {
            loadListSyncManager = new LoadListSyncManager(context, loadListSyncManagerCb);
        }
        loadListSyncManager.start();
    }

}
