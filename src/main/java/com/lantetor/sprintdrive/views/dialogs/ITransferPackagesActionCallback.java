package com.lantetor.sprintdrive.views.dialogs;

/**
 * Transfer package actions on a position: mark or remove.
 */
public interface ITransferPackagesActionCallback {
    void onSelectMark(int position);
    void onSelectRemove(int position);
}
