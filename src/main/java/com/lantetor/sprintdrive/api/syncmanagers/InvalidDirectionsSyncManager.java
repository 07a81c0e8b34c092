/*
 * Sends an invalid-address report for one package, with its latitude, longitude and comment, and
 * then refreshes the load list once the server accepts it. Control goes from start through the
 * send, its response handler and doUpdateLoadList into a nested LoadListSyncManager.
 * loadListSyncManagerCb forwards that manager's ok, failure and messages to this manager's own
 * weakly held callback. A null model skips both calls and reports success at once.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.InvalidDirectionsResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IInvalidDirectionsSyncManagerCallback;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.InvalidDirectionsModel;

import java.lang.ref.WeakReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class will send an invalid directions submit
 * event to the server.
 */
public class InvalidDirectionsSyncManager extends BaseSyncManager {
    private static final String TAG = InvalidDirectionsSyncManager.class.getSimpleName();

    private final WeakReference<IInvalidDirectionsSyncManagerCallback> callbackRef;
    /**
     * Created on the first refresh and reused afterwards, always with the same internal callback.
     */
    private LoadListSyncManager loadListSyncManager;
    private InvalidDirectionsModel data;

    public InvalidDirectionsSyncManager(Context context, InvalidDirectionsModel data,
                                        IInvalidDirectionsSyncManagerCallback callback) {
        super(context);
        this.data = data;
        callbackRef = new WeakReference<>(callback);
        Log.d(TAG, "init");
    }

    @Override
    public void start() {
        doSendInvalidDirection();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            IInvalidDirectionsSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IInvalidDirectionsSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onInvalidDirectionsOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IInvalidDirectionsSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onInvalidDirectionsFailed(error_message);
            }
        }
    }

    private void doSendInvalidDirection() {
        if(this.data != null) {
            // The progress text is shown before the request, so the listener can display a loader
            // while it waits.
            showMessage(context.getString(R.string.label_loader_sending_invalid_directions));
            api.sendInvalidDirections(
                    data.package_id,
                    data.latitude,
                    data.longitude,
                    data.comment,
                    invalidDirectionsCb);
        } else {
            onSuccess();
        }
    }

    private Callback<InvalidDirectionsResponse> invalidDirectionsCb = new Callback<InvalidDirectionsResponse>() {
        @Override
        public void onResponse(Call<InvalidDirectionsResponse> call, Response<InvalidDirectionsResponse> response) {
            InvalidDirectionsResponse data = response.body();
            if (data != null) {
                // Only a case-insensitive SUCCESS result moves on to the load list refresh; other
                // results pass the server message to onError.
                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    doUpdateLoadList();
                } else {
                    onError(data.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<InvalidDirectionsResponse> call, Throwable t) {
            // Every transport failure, including an unresolved host, gets the same generic message
            // here.
            logException(t);
            onError(context.getString(R.string.error_message_default));
        }
    };

    /**
     * Updates the load list information.
     */
    private void doUpdateLoadList() {
        if(loadListSyncManager == null) {
            // The nested manager receives this class's adapter callback, not the outer listener,
            // so its outcome goes through this manager's onSuccess and onError.
            loadListSyncManager = new LoadListSyncManager(context, loadListSyncManagerCb);
        }

        loadListSyncManager.start();
    }

    private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {
        @Override
        public void onLoadListSyncOk() {
            onSuccess();
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            onError(error_message);
        }

        @Override
        public void showMessage(String message) {
            // The qualified call is needed because a plain showMessage inside the anonymous class
            // would call this method itself and recurse.
            InvalidDirectionsSyncManager.this.showMessage(message);
        }
    };

}
