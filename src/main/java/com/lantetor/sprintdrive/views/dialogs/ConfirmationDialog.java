/*
 * Shows a two-button alert built from a title, message and button labels set by the caller, and
 * reports the user's choice to an IConfirmDialogListener. The setters only store values, and
 * onCreateDialog reads them when the fragment builds its dialog, so they must be called before
 * show(). A positive press calls onYesPress. The negative button and a cancel (back key or outside
 * touch) both call onNoPress.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

public class ConfirmationDialog extends DialogFragment {
    public static final String TAG = ConfirmationDialog.class.getSimpleName();

    private String title;
    private String message;
    private String yesTitle;
    private String noTitle;
    /**
     * May stay null; every callback checks it first, so with no listener the dialog simply closes.
     */
    private IConfirmDialogListener listener;

    public void setListener(IConfirmDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNoTitle(String noTitle) {
        this.noTitle = noTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setYesTitle(String yesTitle) {
        this.yesTitle = yesTitle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onYesPress();
                }
            }
        });
        builder.setNegativeButton(noTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNoPress();
                }
            }
        });
        return builder.create();
    }

    /**
     * Runs only on a cancel, not on the dismiss() calls in the button handlers, so a No press does
     * not report onNoPress twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(TAG, "onCancel");
        if (listener != null) {
            listener.onNoPress();
        }
    }
}
