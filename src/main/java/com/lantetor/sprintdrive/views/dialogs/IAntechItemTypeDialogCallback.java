package com.lantetor.sprintdrive.views.dialogs;

/**
 * Callback for the Antech item type dialog: a chosen position or a cancel.
 */
public interface IAntechItemTypeDialogCallback {
    void onSelectItem(int position);
    void onPressCancel();
}
