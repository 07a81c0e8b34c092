/*
 * Offers attach photo or remove for one warehouse barcode and reports the choice with the row
 * position given beforehand. Unlike the other barcode dialogs, it sets no title.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lantetor.sprintdrive.R;

/**
 * Action list for one warehouse barcode: attach photo or remove, reported with the row position.
 */
public class DsaWarehouseBarcodeActionDialog extends DialogFragment {
    public static final String TAG = DsaWarehouseBarcodeActionDialog.class.getSimpleName();

    /**
     * Null is allowed; then a tap only closes the dialog.
     */
    private IWarehouseBarcodeActionCallback callback;
    private int position;

    public void setCallback(IWarehouseBarcodeActionCallback callback) {
        this.callback = callback;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(R.array.dsa_warehouse_barcode_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback == null) {
                    return;
                }
                // Row 0 of dsa_warehouse_barcode_actions attaches a photo and any other row
                // removes, so the array order decides which action runs.
                if (which == 0) {
                    callback.onSelectAttachPhoto(position);
                } else {
                    callback.onSelectRemove(position);
                }
            }
        });
        // Closes without a callback, so a cancel is never reported.
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), null);
        return builder.create();
    }
}
