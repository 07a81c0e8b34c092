/*
 * Static helpers that each create one dialog fragment, copy the arguments into its setters and
 * show it through the given activity's support fragment manager, tagged with that dialog class's
 * TAG. Every setter runs before show(), because the dialogs read their fields only when they build
 * their view. Results reach the caller only through the listener passed in; the methods themselves
 * return nothing.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;

import com.lantetor.sprintdrive.R;

public class DialogUtils {

    /**
     * Uses the package's own AlertDialog class, not android.app.AlertDialog, because it is
     * referenced unqualified without an import; it has one OK label, and the dismiss listener is
     * handed over unchanged.
     */
    public static final void displayAlert(final FragmentActivity fragmentActivity,
                                          String title,
                                          String message,
                                          String okTitle,
                                          final DialogInterface.OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setOkTitle(okTitle);
        alertDialog.setOnDismissListener(onDismissListener);
        alertDialog.show(fragmentActivity.getSupportFragmentManager(), AlertDialog.TAG);
    }

    /**
     * Title, labels and listener go straight to ConfirmationDialog; Yes reports onYesPress, and No
     * or a cancel reports onNoPress.
     */
    public static final void showConfirmationDialog(final FragmentActivity fragmentActivity,
                                                       String title,
                                                       String message,
                                                       String yesTitle,
                                                       String noTitle,
                                                       IConfirmDialogListener listener) {
        ConfirmationDialog confirmationDialog = new ConfirmationDialog();
        confirmationDialog.setTitle(title);
        confirmationDialog.setMessage(message);
        confirmationDialog.setYesTitle(yesTitle);
        confirmationDialog.setNoTitle(noTitle);
        confirmationDialog.setListener(listener);
        confirmationDialog.show(fragmentActivity.getSupportFragmentManager(), ConfirmationDialog.TAG);
    }

    /**
     * Passes arrayRes and defSelected to SingleSelectionDialog unchanged;
     * ISingleSelectionDialogListener receives a selected index through onYesPress(int), or a call
     * to onNoPress.
     */
    public static final void showSingleSelectionDialog(final FragmentActivity fragmentActivity,
                                                       String title,
                                                       String message,
                                                       String yesTitle,
                                                       String noTitle,
                                                       int arrayRes,
                                                       int defSelected,
                                                       ISingleSelectionDialogListener listener) {
        SingleSelectionDialog singleSelectionDialog = new SingleSelectionDialog();
        singleSelectionDialog.setTitle(title);
        singleSelectionDialog.setMessage(message);
        singleSelectionDialog.setYesTitle(yesTitle);
        singleSelectionDialog.setNoTitle(noTitle);
        singleSelectionDialog.setArrayRes(arrayRes);
        singleSelectionDialog.setSelected(defSelected);
        singleSelectionDialog.setListener(listener);
        singleSelectionDialog.show(fragmentActivity.getSupportFragmentManager(), SingleSelectionDialog.TAG);
    }

    /**
     * Unlike the other builders this one has no title parameter; isPasswordMode is forwarded to
     * setPassword, and the result comes back as a string through ITextInputDialogListener.
     */
    public static final void showTextInputDialog(final FragmentActivity fragmentActivity,
                                                 String message,
                                                 boolean isPasswordMode,
                                                 String yesTitle,
                                                 String noTitle,
                                                 ITextInputDialogListener listener) {
        TextInputDialog textInputDialog = new TextInputDialog();
        textInputDialog.setMessage(message);
        textInputDialog.setPassword(isPasswordMode);
        textInputDialog.setYesTitle(yesTitle);
        textInputDialog.setNoTitle(noTitle);
        textInputDialog.setListener(listener);
        textInputDialog.show(fragmentActivity.getSupportFragmentManager(), TextInputDialog.TAG);
    }

    /**
     * defValue is forwarded to setDefault as a string, and the input returns as a string through
     * onSubmit, so any number parsing is left to the caller.
     */
    public static final void showNumberInputDialog(final FragmentActivity fragmentActivity,
                                                 String message,
                                                 String defValue,
                                                 String yesTitle,
                                                 String noTitle,
                                                 ITextInputDialogListener listener) {
        NumberInputDialog dialog = new NumberInputDialog();
        dialog.setMessage(message);
        dialog.setDefault(defValue);
        dialog.setYesTitle(yesTitle);
        dialog.setNoTitle(noTitle);
        dialog.setListener(listener);
        dialog.show(fragmentActivity.getSupportFragmentManager(), NumberInputDialog.TAG);
    }

    /**
     * Takes no text from the caller: the message, hint and button labels all come from string
     * resources, so they follow the device locale.
     */
    public static final void showLeaveWarehouseDialog(final FragmentActivity fragmentActivity,
                                                  ITextInputDialogListener listener) {
        LeaveWarehouseDialog dialog = new LeaveWarehouseDialog();
        Resources res = fragmentActivity.getResources();
        dialog.setMessage(res.getString(R.string.label_leave_warehouse));
        dialog.setHintText(res.getString(R.string.hint_reason));
        dialog.setYesTitle(res.getString(R.string.button_yes));
        dialog.setNoTitle(res.getString(R.string.button_no));
        dialog.setListener(listener);
        // Not cancelable, so the back key and outside touches do nothing and the user must answer
        // with one of the two buttons, which lead to onSubmit or onCancel.
        dialog.setCancelable(false);
        dialog.show(fragmentActivity.getSupportFragmentManager(), LeaveWarehouseDialog.TAG);
    }
}
