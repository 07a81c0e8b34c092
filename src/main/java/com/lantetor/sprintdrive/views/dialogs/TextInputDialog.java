/*
 * Asks for one line of free text, optionally masked, in an entry field built in code, and reports
 * either the text or a cancel to an ITextInputDialogListener. The settings are fields read in
 * onCreateDialog and must be set before showing. The No button and a cancel by Back or a tap
 * outside each reach onCancel once.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.utils.FontUtils;

/**
 * One-line text prompt, masked in password mode. Yes submits the text as typed; No and cancel
 * report onCancel.
 */
public class TextInputDialog extends DialogFragment {
    public static final String TAG = TextInputDialog.class.getSimpleName();

    private ITextInputDialogListener listener;
    private String message;
    private boolean password;
    private String yesTitle;
    private String noTitle;

    public void setListener(ITextInputDialogListener listener) {
        this.listener = listener;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPassword(boolean password) {
        this.password = password;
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

        // The field starts empty, so pressing Yes without typing submits an empty string.
        final EditText etValue = new EditText(getContext());
        etValue.setSingleLine(true);
        // The password variation only masks characters when combined with the text class; without
        // the flag it is plain text entry.
        etValue.setInputType(password
                ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                : InputType.TYPE_CLASS_TEXT);
        // The font helper gets the field in its first group only, as in the number prompt.
        FontUtils.setTypeFaceForViews(new TextView[]{etValue}, new TextView[]{}, new TextView[]{});
        builder.setView(etValue);

        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    // The text is passed exactly as typed, with no trimming or check.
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
        // A dismiss from the buttons never reaches here, so onCancel is not reported twice when No
        // is pressed.
        super.onCancel(dialog);
        if (listener != null) {
            listener.onCancel();
        }
    }
}
