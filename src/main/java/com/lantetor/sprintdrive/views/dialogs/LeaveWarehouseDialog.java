/*
 * Asks the user to confirm leaving the warehouse, with a started-late option that can be ticked,
 * and reports the result to an ITextInputDialogListener. The tick state is kept in isLate and
 * drawn by renderLate, which swaps the image between a checked square and an empty one. On the
 * positive button the listener receives the started-late label text when the option is ticked, or
 * an empty string otherwise.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;

public class LeaveWarehouseDialog extends DialogFragment {
    public static final String TAG = LeaveWarehouseDialog.class.getSimpleName();

    private ITextInputDialogListener listener;
    private String message;

    private String hintText;
    private String yesTitle;
    private String noTitle;
    private ImageView ivStartedLate;
    /**
     * Starts unticked; it lives on the fragment instance, so it is not reset when onCreateDialog
     * runs again on the same instance.
     */
    private boolean isLate = false;

    public void setListener(ITextInputDialogListener listener) {
        this.listener = listener;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setYesTitle(String yesTitle) {
        this.yesTitle = yesTitle;
    }

    public void setNoTitle(String noTitle) {
        this.noTitle = noTitle;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(message);

        View v = View.inflate(getContext(), R.layout.dialog_leave_warehouse, null);
        builder.setView(v);

        ivStartedLate = (ImageView) v.findViewById(R.id.ivStartedLate);
        // The image and the label both toggle the same flag, so tapping either one flips the tick;
        // for example, two taps bring it back to unticked.
        ivStartedLate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLate = !isLate;
                renderLate();
            }
        });
        final TextView tvStartedLate = (TextView) v.findViewById(R.id.tvStartedLate);
        tvStartedLate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLate = !isLate;
                renderLate();
            }
        });
        // Draws the initial state once, so the image matches isLate before any tap.
        renderLate();

        FontUtils.setTypeFaceForViews(new TextView[]{tvStartedLate}, new TextView[]{}, new TextView[]{});

        builder.setPositiveButton(yesTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String valueStr = "";
                // The submitted value is the label's displayed text, not a typed reason, so it is
                // whatever string the layout sets on tvStartedLate.
                if (isLate) {
                    valueStr = tvStartedLate.getText().toString();
                }
                if (listener != null) {
                    listener.onSubmit(valueStr);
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

    /**
     * Needs ivStartedLate, so it can only run after onCreateDialog has looked that view up.
     */
    private void renderLate() {
        if (isLate) {
            ivStartedLate.setImageResource(R.drawable.check_square_60_000000);
        } else {
            ivStartedLate.setImageResource(R.drawable.square_60_000000);
        }
    }
}
