/*
 * Builds a pick list from the package types read through DsaAntechPickupData when the dialog is
 * created, and hands the index of the tapped row to a callback. The callback is set beforehand;
 * with none set, a tap only closes the dialog.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AntechPackageType;
import com.lantetor.sprintdrive.models.DsaAntechPickupData;

import java.util.List;

/**
 * Lists the stored Antech package types by name. The chosen row index matches the index in
 * DsaAntechPickupData.getPackageTypes.
 */
public class DsaAntechItemTypeDialog extends DialogFragment {
    public static final String TAG = DsaAntechItemTypeDialog.class.getSimpleName();

    /**
     * Receives the chosen index or the cancel press. It may stay null, in which case every handler
     * just closes the dialog.
     */
    private IAntechItemTypeDialogCallback callback;

    public void setCallback(IAntechItemTypeDialogCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The types are read each time the dialog is built, so the rows show what is stored at
        // that moment. An empty list gives a dialog with only the Cancel button.
        List<AntechPackageType> types = DsaAntechPickupData.getPackageTypes(getContext());
        String[] names = new String[types.size()];
        // Names are copied in list order so row i always shows types.get(i); changing the order
        // here would break the index handed back in onSelectItem.
        for (int i = 0; i < names.length; i++) {
            names[i] = types.get(i).item_name;
        }

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null) {
                    callback.onSelectItem(which);
                }
            }
        });
        // Only this button reports onPressCancel. Closing with Back or a tap outside calls
        // nothing, since there is no onCancel override.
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
