package com.lantetor.sprintdrive.views.dialogs;

/**
 * Barcode actions on a position: mark, attach photo or remove.
 */
public interface IBarcodeActionCallbacks {
    void onSelectMark(int position);
    void onSelectAttachPhoto(int position);
    void onSelectRemove(int position);
}
