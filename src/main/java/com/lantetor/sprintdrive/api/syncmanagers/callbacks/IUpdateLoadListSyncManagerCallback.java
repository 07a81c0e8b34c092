package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how UpdateLoadListSyncManager ends; showMessage carries progress text.
 */
public interface IUpdateLoadListSyncManagerCallback {

    void onUpdateLoadListSyncOk();

    void onUpdateLoadListSyncFailed(String error_message);

    void showMessage(String message);
}
