package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how LoadListSyncManager's load-list sync ends; showMessage carries progress text.
 */
public interface ILoadListSyncManagerCallback {

    void onLoadListSyncOk();

    void onLoadListSyncFailed(String error_message);

    void showMessage(String message);
}
