/*
 * Gives the two actions for one barcode of a package transfer and passes the chosen action, with
 * the stored row position, to a callback. Callback, position and barcode are read when the dialog
 * is built, so they are set first.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lantetor.sprintdrive.R;

/**
 * Action list for one barcode of a package transfer: mark or remove, reported with the row
 * position.
 */
public class DsaTransferPackagesBarcodeActionDialog extends DialogFragment {
    public static final String TAG = DsaTransferPackagesBarcodeActionDialog.class.getSimpleName();

    private ITransferPackagesActionCallback callback;
    /**
     * Handed back to the callback untouched; its range is left to the caller.
     */
    private int position;
    private String barcode;

    public void setCallback(ITransferPackagesActionCallback callback) {
        this.callback = callback;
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
        builder.setTitle(barcode);
        builder.setItems(R.array.dsa_transfer_barcode_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback == null) {
                    return;
                }
                // Row 0 of dsa_transfer_barcode_actions marks and every other index removes, so a
                // tap on row 1 calls onSelectRemove(position).
                if (which == 0) {
                    callback.onSelectMark(position);
                } else {
                    callback.onSelectRemove(position);
                }
            }
        });
        // Cancel and Back only close the dialog; the callback is not told.
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), null);
        return builder.create();
    }
}
