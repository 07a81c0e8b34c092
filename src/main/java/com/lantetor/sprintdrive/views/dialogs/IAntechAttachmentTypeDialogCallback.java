package com.lantetor.sprintdrive.views.dialogs;

/**
 * Callback for the Antech attachment type dialog: a chosen position or a cancel.
 */
public interface IAntechAttachmentTypeDialogCallback {
    void onSelectItem(int position);
    void onPressCancel();
}
