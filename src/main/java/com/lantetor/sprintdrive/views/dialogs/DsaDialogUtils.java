/*
 * Static helpers for the Dsa-prefixed dialogs: each one creates the fragment, passes callbacks and
 * data through setters, and shows it with the activity's support fragment manager. Position
 * arguments are stored on the dialog so that its int-position callbacks can hand an index back to
 * the caller. The two showAntechPickupQtyInput overloads differ only in whether the Delete button
 * can be turned off.
 */
package com.lantetor.sprintdrive.views.dialogs;

import android.support.v4.app.FragmentActivity;

import java.util.List;

public class DsaDialogUtils {


    /**
     * Forwards position and barcode; IBarcodeActionCallbacks offers onSelectMark,
     * onSelectAttachPhoto and onSelectRemove, and each takes an int position.
     */
    public static void showBarcodeActions(FragmentActivity fragmentActivity,
                                          int position,
                                          String barcode,
                                          IBarcodeActionCallbacks callbacks) {
        DsaBarcodeActionDialog dialog = new DsaBarcodeActionDialog();
        dialog.setCallbacks(callbacks);
        dialog.setPosition(position);
        dialog.setBarcode(barcode);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaBarcodeActionDialog.TAG);
    }

    /**
     * IWarehouseBarcodeActionCallback offers only attach-photo and remove, with no mark action.
     */
    public static void showWarehouseBarcodeActions(FragmentActivity fragmentActivity,
                                          int position,
                                          String barcode,
                                          IWarehouseBarcodeActionCallback callback) {
        DsaWarehouseBarcodeActionDialog dialog = new DsaWarehouseBarcodeActionDialog();
        dialog.setCallback(callback);
        dialog.setPosition(position);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaWarehouseBarcodeActionDialog.TAG);
    }

    /**
     * ITransferPackagesActionCallback offers mark and remove but not attach-photo.
     */
    public static void showTransferPackagesBarcodeActions(FragmentActivity fragmentActivity,
                                          int position,
                                          String barcode,
                                          ITransferPackagesActionCallback callback) {
        DsaTransferPackagesBarcodeActionDialog dialog = new DsaTransferPackagesBarcodeActionDialog();
        dialog.setCallback(callback);
        dialog.setPosition(position);
        dialog.setBarcode(barcode);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaTransferPackagesBarcodeActionDialog.TAG);
    }

    /**
     * The list of reason codes is handed over by reference and drawn by the dialog's adapter; the
     * dialog is made non-cancelable, so the user must press Done or Cancel.
     */
    public static void showLateDepartureReasons(FragmentActivity fragmentActivity,
                                                List<String> reason_codes,
                                                ITextInputDialogListener listener) {
        DsaLateDepartureReasonsDialog dialog = new DsaLateDepartureReasonsDialog();
        dialog.setListener(listener);
        dialog.setReason_codes(reason_codes);
        dialog.setCancelable(false);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaLateDepartureReasonsDialog.TAG);
    }

    /**
     * Only a callback is passed and no choices are configured here; the callback receives either a
     * selected position or onPressCancel.
     */
    public static void showAntechItemTypeSelection(FragmentActivity fragmentActivity,
                                                   IAntechItemTypeDialogCallback callback) {
        DsaAntechItemTypeDialog dialog = new DsaAntechItemTypeDialog();
        dialog.setCallback(callback);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaAntechItemTypeDialog.TAG);
    }

    /**
     * Configured the same way as the item type selection, with its own callback interface.
     */
    public static void showAntechAttachmentTypeSelection(FragmentActivity fragmentActivity,
                                                   IAntechAttachmentTypeDialogCallback callback) {
        DsaAntechAttachmentTypeDialog dialog = new DsaAntechAttachmentTypeDialog();
        dialog.setCallback(callback);
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaAntechAttachmentTypeDialog.TAG);
    }

    /**
     * Takes nothing beyond the activity and registers no callback, so nothing is reported back to
     * the caller.
     */
    public static void showNotificationList(FragmentActivity fragmentActivity) {
        DsaLoadListNotificationsDialog dialog = new DsaLoadListNotificationsDialog();
        dialog.show(fragmentActivity.getSupportFragmentManager(), DsaLoadListNotificationsDialog.TAG);
    }

    /**
     * Leaves hasDelete at its default of true, so the Delete button is shown; a null defValue
     * opens the field with "0".
     */
    public static void showAntechPickupQtyInput(FragmentActivity fragmentActivity,
                                                String msg,
                                                String defValue,
                                                IAntechPickupQtyInputDialogListener listener) {
        DsaAntechPickupItemQtyDialog dialog = new DsaAntechPickupItemQtyDialog();
        dialog.setMessage(msg);
        dialog.setDefault(defValue);
        dialog.setListener(listener);
        dialog.show(fragmentActivity.getSupportFragmentManager(), NumberInputDialog.TAG);
    }

    /**
     * Same as the overload above, but the caller can hide the Delete button by passing false for
     * hasDelete.
     */
    public static void showAntechPickupQtyInput(FragmentActivity fragmentActivity,
                                                String msg,
                                                String defValue,
                                                boolean hasDelete,
                                                IAntechPickupQtyInputDialogListener listener) {
        DsaAntechPickupItemQtyDialog dialog = new DsaAntechPickupItemQtyDialog();
        dialog.setMessage(msg);
        dialog.setDefault(defValue);
        dialog.setHasDelete(hasDelete);
        dialog.setListener(listener);
        dialog.show(fragmentActivity.getSupportFragmentManager(), NumberInputDialog.TAG);
    }
}
