package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Spinner with a message, found by TAG so one instance serves all callers. With a timeout above
 * zero it closes itself that many milliseconds after it is shown.
 */
public class ProgressDialog extends DialogFragment {
    public static final String TAG = ProgressDialog.class.getSimpleName();

    private String message;
    private long timeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        }
    };

    /**
     * The message shown when the dialog is first created.
     */
    public void setDefaultMessage(String message) {
        this.message = message;
    }

    /**
     * Updates the text of the open dialog.
     */
    public void setMessage(String message) {
        this.message = message;
        Dialog dialog = getDialog();
        if (dialog instanceof android.app.ProgressDialog) {
            ((android.app.ProgressDialog) dialog).setMessage(message);
        }
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.removeCallbacks(timeoutRunnable);
        if (timeout > 0) {
            handler.postDelayed(timeoutRunnable, timeout);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }
}
