package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * AssignLoadSyncManager ends with onAssignLoadFinished on success and on failure alike.
 */
public interface IAssignLoadSyncManagerCallback {

    void onAssignLoadFinished();

    void onAssignLoadFailed(String error_message);

    void showMessage(String message);
}
