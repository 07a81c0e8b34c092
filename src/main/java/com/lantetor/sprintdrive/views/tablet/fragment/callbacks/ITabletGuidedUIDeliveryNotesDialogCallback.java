/*
 * The same two calls, a pickup query and a scan-mode switch, for the delivery notes dialog.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletGuidedUIDeliveryNotesDialogCallback {
    boolean hasPickup();
    void switchScanMode();
}
