package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how ExpressPickupSyncManager ends; showMessage carries progress text.
 */
public interface IExpressPickupSyncManagerCallback {

    void onExpressPickupSyncOk();

    void onExpressPickupSyncFailed(String error_message);

    void showMessage(String message);
}
