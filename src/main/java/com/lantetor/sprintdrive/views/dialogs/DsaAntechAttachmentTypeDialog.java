/*
 * Offers a choice of photo or signature in a list dialog. The callback receives the index of the
 * chosen row, or onPressCancel for the cancel button. It has to be set before the dialog is shown
 * and is kept only in this instance.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lantetor.sprintdrive.R;

/**
 * Photo or signature. Row 0 is the photo, which is what the callers test for.
 */
public class DsaAntechAttachmentTypeDialog extends DialogFragment {
    public static final String TAG = DsaAntechAttachmentTypeDialog.class.getSimpleName();

    private IAntechAttachmentTypeDialogCallback callback;

    public void setCallback(IAntechAttachmentTypeDialogCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The order of this array sets the indexes passed to onSelectItem: 0 is the photo and 1 is
        // the signature.
        String[] types = {getString(R.string.label_addons_menu_photo),
                getString(R.string.label_addons_menu_signature)};

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the callback runs, so the callback can open the
                // next screen or dialog right away.
                dialog.dismiss();
                if (callback != null) {
                    callback.onSelectItem(which);
                }
            }
        });
        // Only this button calls onPressCancel. Closing the dialog with the back key or a touch
        // outside calls neither callback method.
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onPressCancel();
                }
            }
        });
        return builder.create();
    }
}
