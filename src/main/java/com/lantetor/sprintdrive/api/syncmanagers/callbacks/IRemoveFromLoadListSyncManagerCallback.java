package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how RemoveFromLoadListSyncManager ends; showMessage carries progress text.
 */
public interface IRemoveFromLoadListSyncManagerCallback {

    void onRemoveFromLoadListSyncManagerOk();

    void onRemoveFromLoadListSyncManagerFailed(String error_message);

    void showMessage(String message);
}
