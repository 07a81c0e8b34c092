package com.lantetor.sprintdrive.views.dialogs;

/**
 * Yes or No result of ConfirmationDialog; a cancel also arrives as onNoPress.
 */
public interface IConfirmDialogListener {
    void onYesPress();
    void onNoPress();
}
