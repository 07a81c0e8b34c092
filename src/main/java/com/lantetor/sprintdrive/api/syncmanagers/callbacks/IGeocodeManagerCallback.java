package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how GeocodeManager ends; showMessage carries progress text.
 */
public interface IGeocodeManagerCallback {

    void onGeocodeManagerOk();

    void onGeocodeManagerFailed(String error_message);

    void showMessage(String message);
}
