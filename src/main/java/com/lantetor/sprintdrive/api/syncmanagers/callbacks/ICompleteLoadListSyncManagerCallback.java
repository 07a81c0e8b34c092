package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how CompleteLoadListSyncManager ends; showMessage carries progress text.
 */
public interface ICompleteLoadListSyncManagerCallback {

    void onCompleteLoadListSyncOk();

    void onCompleteLoadListSyncFailed(String error_message);

    void showMessage(String message);
}
