/*
 * Shows a string-array resource as radio rows, remembers the last tapped row, and reports it only
 * when Yes is pressed. The selected field serves as both the first check and the running choice,
 * so setSelected must come before showing. Back, a tap outside and No all end in onNoPress.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

/**
 * Radio list of the entries of a string-array resource. Yes reports the index selected at that
 * moment, No and cancel report onNoPress.
 */
public class SingleSelectionDialog extends DialogFragment {
    public static final String TAG = SingleSelectionDialog.class.getSimpleName();

    private String title;
    private String message;
    private String yesTitle;
    private String noTitle;
    private int arrayRes;
    /**
     * Starts at 0, so the first row is checked unless setSelected gives another index. An index of
     * -1 checks no row.
     */
    private int selected;
    private ISingleSelectionDialogListener listener;

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * An AlertDialog cannot show a message and a list together, so the message stands as the title
     * when the title is empty.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public void setYesTitle(String yesTitle) {
        this.yesTitle = yesTitle;
    }

    public void setNoTitle(String noTitle) {
        this.noTitle = noTitle;
    }

    public void setArrayRes(int arrayRes) {
        this.arrayRes = arrayRes;
    }

    public void setSelected(int selected) {
        this.selected = selected;
    }

    public void setListener(ISingleSelectionDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        // isEmpty is true for null as well as "", so either value falls back to the message.
        builder.setTitle(TextUtils.isEmpty(title) ? message : title);
        builder.setSingleChoiceItems(arrayRes, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the row; nothing reaches the listener until a button is
                // pressed. Example: opened with selected 1, the user taps row 3 and then Yes, and
                // onYesPress(3) is called.
                selected = which;
            }
        });
        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // If no row was tapped, the starting value goes out unchanged, so a dialog
                    // opened with -1 and confirmed reports -1.
                    listener.onYesPress(selected);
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

    @Override
    public void onCancel(DialogInterface dialog) {
        // Handles Back or a tap outside. Any tapped row is dropped, and the listener gets
        // onNoPress, just as for No.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onNoPress();
        }
    }
}
