package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how InvalidDirectionsSyncManager ends; showMessage carries progress text.
 */
public interface IInvalidDirectionsSyncManagerCallback {

    void onInvalidDirectionsOk();

    void onInvalidDirectionsFailed(String error_message);

    void showMessage(String message);
}
