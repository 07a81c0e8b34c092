/*
 * Prompts for a value in the dialog_number_input layout and reports either the entered text or a
 * cancel to an ITextInputDialogListener. All settings are plain fields read in onCreateDialog, so
 * they must be set before showing. Pressing No, pressing Back or tapping outside all end in
 * listener.onCancel, and each path reports once.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

/**
 * Number prompt on the dialog_number_input layout, filled with a default value. Yes submits the
 * text unparsed; No and cancel report onCancel.
 */
public class NumberInputDialog extends DialogFragment {
    public static final String TAG = NumberInputDialog.class.getSimpleName();

    private ITextInputDialogListener listener;
    private String message;
    private String defaultValue;
    private String yesTitle;
    private String noTitle;

    public void setListener(ITextInputDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setYesTitle(String yesTitle) {
        this.yesTitle = yesTitle;
    }

    public void setNoTitle(String noTitle) {
        this.noTitle = noTitle;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(message);

        // The layout is inflated with no parent because the builder attaches it as the dialog's
        // content.
        View v = View.inflate(getContext(), R.layout.dialog_number_input, null);
        builder.setView(v);

        final EditText etValue = (EditText) v.findViewById(R.id.etValue);
        etValue.setText(defaultValue);
        // Selecting the default lets the first keystroke replace it instead of adding to it. A
        // null default leaves the field empty.
        etValue.selectAll();
        // Only the entry field is passed to the font helper, in the first of its three groups.
        FontUtils.setTypeFaceForViews(new TextView[]{etValue}, new TextView[]{}, new TextView[]{});

        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // The text goes out as a string, possibly empty; turning it into a number is
                    // left to the listener.
                    listener.onSubmit(etValue.getText().toString());
                }
            }
        });
        builder.setNegativeButton(noTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
