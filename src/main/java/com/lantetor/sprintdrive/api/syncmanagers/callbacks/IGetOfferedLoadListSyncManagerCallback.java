package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how GetOfferedLoadListSyncManager ends; showMessage carries progress text.
 */
public interface IGetOfferedLoadListSyncManagerCallback {

    void onGetOfferedLoadListSyncManagerOk();

    void onGetOfferedLoadListSyncManagerFailed(String error_message);

    void showMessage(String message);
}
