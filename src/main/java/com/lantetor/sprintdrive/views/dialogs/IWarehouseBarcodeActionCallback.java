package com.lantetor.sprintdrive.views.dialogs;

/**
 * Warehouse barcode actions on a position: attach photo or remove.
 */
public interface IWarehouseBarcodeActionCallback {
    void onSelectAttachPhoto(int position);
    void onSelectRemove(int position);
}
