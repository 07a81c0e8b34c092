/*
 * Receives Firebase Cloud Messaging data messages and acts on the command they carry.
 * onMessageReceived reads the COMMAND value. A background task then records receipt through
 * FirebaseDb.confirmCommandRcpt, and handleCommand runs from that call's callback whichever way it
 * ends. Only PUSH_LOGS triggers work; any other command is just logged.
 */
package com.lantetor.sprintdrive.services.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lantetor.sprintdrive.services.logging.LogService;

import java.util.Map;

public class SprintDriveFbaseMessagingService extends FirebaseMessagingService {

    private final static String TAG = SprintDriveFbaseMessagingService.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (remoteMessage != null) {
            Map<String, String> data = remoteMessage.getData();
            if (data != null) {
                // A message without a COMMAND key yields null, which confirmRcpt rejects along
                // with the empty string.
                String command = data.get("COMMAND");
                confirmRcpt(command);
            }
        }
    }

    private void confirmRcpt(String command) {
        if (command == null || command.length() == 0) {
            Log.d(TAG, "Unknown command received");
        } else {
            ConfirmCommandRcpt task = new ConfirmCommandRcpt(command);
            task.execute();
        }
    }

    /**
     * Moves the receipt write off the calling thread. Handling waits for the callback, so when no
     * user data is stored the callback never fires and the command is never handled.
     */
    private class ConfirmCommandRcpt extends AsyncTask<Void, Void, Void> {

        private String command;

        ConfirmCommandRcpt(String command) {
            this.command = command;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            FirebaseDb.confirmCommandRcpt(getApplicationContext(), command, new FirebaseDb.IPushCallback() {
                @Override
                public void onSuccess() {
                    handleCommand(command);
                }

                @Override
                public void onFail() {
                    handleCommand(command);
                }
            });
            return null;
        }
    }

    private void handleCommand(String command) {
        // Matching ignores case, so "push_logs" also starts a log upload.
        if (command.equalsIgnoreCase(RemoteCommand.PUSH_LOGS)) {
            Context context = getApplicationContext();
            LogService.getInstance(context).pushLogs(context);
        } else {
            Log.d(TAG, "Unknown command=" + command + " received");
        }
    }
}
