package com.lantetor.sprintdrive.api.syncmanagers.callbacks;

/**
 * Told how CreateIncidentReportSyncManager ends; showMessage carries progress text.
 */
public interface ICreateIncidentReportSyncManagerCallback {

    void onCreateIncidentReportOk();

    void onCreateIncidentReportFailed(String error_message);

    void showMessage(String message);
}
