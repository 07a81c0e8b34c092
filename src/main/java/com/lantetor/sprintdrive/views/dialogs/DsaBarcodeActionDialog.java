/*
 * Offers a fixed list of actions for one barcode and forwards the chosen action, with the list
 * position given before showing, to a callbacks object. Position, barcode and callbacks are plain
 * fields read in onCreateDialog, so they must be set before the dialog is shown.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lantetor.sprintdrive.R;

/**
 * Action list for one scanned barcode: mark, attach photo, remove. Each choice reports the row
 * position it was opened for.
 */
public class DsaBarcodeActionDialog extends DialogFragment {
    public static final String TAG = DsaBarcodeActionDialog.class.getSimpleName();

    private IBarcodeActionCallbacks callbacks;
    /**
     * Row position in the caller's list. It is passed back unchanged and never checked here.
     */
    private int position;
    private String barcode;

    public void setCallbacks(IBarcodeActionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // The barcode text serves as the title, so the user sees which barcode the actions apply
        // to.
        builder.setTitle(barcode);
        builder.setItems(R.array.dsa_barcode_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callbacks == null) {
                    return;
                }
                // Rows are matched by index to dsa_barcode_actions: 0 marks, 1 attaches a photo,
                // and any other index removes, so the array must keep that order. With three
                // entries, a tap on row 2 calls onSelectRemove(position).
                if (which == 0) {
                    callbacks.onSelectMark(position);
                } else if (which == 1) {
                    callbacks.onSelectAttachPhoto(position);
                } else {
                    callbacks.onSelectRemove(position);
                }
            }
        });
        // Cancel has no listener, so it only closes the dialog and reports nothing.
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), null);
        return builder.create();
    }
}
