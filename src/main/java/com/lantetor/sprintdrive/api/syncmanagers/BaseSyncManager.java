/*
 * Common base for the sync managers. The constructor fetches the shared API wrapper, the app data
 * and the log service singletons. Subclasses implement start plus the three result hooks that
 * report back to their callers.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.services.logging.LogService;

public abstract class BaseSyncManager {
    protected Context context;

    protected AppData appData;
    protected LogService log;

    protected SprintDriveAPIWrapper api;


    public BaseSyncManager(Context context) {
        this.context = context;
        api = SprintDriveAPIWrapper.getInstance(context);
        appData = AppData.getInstance();
        log = LogService.getInstance(context);
    }


    public abstract void start();

    protected abstract void showMessage(String message);

    protected abstract void onSuccess();

    protected abstract void onError(String error_message);


    /**
     * Falls back to the default error text when the message is null or empty. The null check must
     * come first so that length() is never called on null.
     */
    protected String formatErrorMessage(String error_message) {
        String formattedMessage = error_message;
        if (formattedMessage == null) {
            formattedMessage = context.getString(R.string.error_message_default);
        }

        if (formattedMessage.length() == 0) {
            formattedMessage = context.getString(R.string.error_message_default);
        }

        return formattedMessage;
    }


    protected void logException(Throwable t) {
        LogService.getInstance(context).append(t);
    }
}
