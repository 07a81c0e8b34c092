/*
 * Lets the add-notes dialog ask whether there is a pickup and switch the scan mode.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletGuidedUIAddNotesDialogCallback {
    boolean hasPickup();
    void switchScanMode();
}
