/*
 * A caller sets the title, message, button text and dismiss listener before the dialog is shown,
 * and onCreateDialog builds a platform AlertDialog from them. The values are held only in this
 * instance's fields, not in fragment arguments. The button only dismisses the dialog, and the
 * listener is reached through onDismiss.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * One-button message dialog behind DialogUtils.displayAlert. The optional dismiss listener runs
 * however the dialog closes.
 */
public class AlertDialog extends DialogFragment {
    public static final String TAG = AlertDialog.class.getSimpleName();

    private String title;
    private String message;
    private String okTitle;
    private DialogInterface.OnDismissListener onDismissListener;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOkTitle(String okTitle) {
        this.okTitle = okTitle;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The button does nothing but dismiss, so the caller's reaction comes only through the
        // dismiss listener.
        builder.setPositiveButton(okTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // DialogFragment's own dismissal handling runs first. onDismiss is called for the button,
        // the back key and a touch outside alike.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
