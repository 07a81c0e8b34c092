/*
 * Asks for a pickup quantity in an editable field that opens with a default value. It reports the
 * typed text, a cancel or an optional delete to an IAntechPickupQtyInputDialogListener. The
 * setters store values that onCreateDialog reads, so they must be called before show(). The
 * neutral Delete button exists only while hasDelete is true, which is the default unless
 * setHasDelete(false) is called.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

public class DsaAntechPickupItemQtyDialog extends DialogFragment {
    public static final String TAG = DsaAntechPickupItemQtyDialog.class.getSimpleName();

    private IAntechPickupQtyInputDialogListener listener;
    private String message;
    private EditText etValue;
    private String defaultValue;
    /**
     * Starts true, so callers that never call setHasDelete get the Delete button.
     */
    private boolean hasDelete = true;

    /**
     * A null default becomes "0", so the field opens with 0 selected rather than empty; any other
     * string, even a non-numeric one, is kept as given.
     */
    public void setDefault(String defaultValue) {
        this.defaultValue = defaultValue;
        if (this.defaultValue == null) {
            this.defaultValue = "0";
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setListener(IAntechPickupQtyInputDialogListener listener) {
        this.listener = listener;
    }

    public void setHasDelete(boolean hasDelete) {
        this.hasDelete = hasDelete;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(message);

        View v = View.inflate(getContext(), R.layout.dialog_number_input, null);
        builder.setView(v);

        etValue = (EditText) v.findViewById(R.id.etValue);
        etValue.setText(defaultValue);
        // Selecting the default text lets the first keystroke replace it; for example, typing 5
        // over a default of 0 gives 5, not 05.
        etValue.selectAll();

        FontUtils.setTypeFaceForViews(new TextView[]{etValue}, new TextView[]{}, new TextView[]{});

        builder.setPositiveButton(getString(R.string.button_all_caps_submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String valueStr = "";
                if (etValue != null) {
                    // The raw text is sent without parsing or range checks, so an empty field
                    // yields "" and the listener must validate the value.
                    valueStr = etValue.getText().toString();
                }
                if (listener != null) {
                    listener.onSubmit(valueStr);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.button_all_caps_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        if (hasDelete) {
            builder.setNeutralButton(getString(R.string.button_all_caps_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onPressDelete();
                    }
                }
            });
        }

        Dialog dialog = builder.create();
        // The keyboard is requested in onShow because the window and the field must be on screen
        // before showSoftInput can open it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(etValue, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        return dialog;
    }
}
