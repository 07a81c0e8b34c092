package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how LoginSyncManager's chain ends; showMessage carries progress text.
 */
public interface ILoginSyncManagerCallback {

    void onLoginOk();

    void onLoginFailed(String error_message);

    void onLoginFailed(String error_message, boolean retry);

    void showMessage(String message);
}
