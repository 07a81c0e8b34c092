/*
 * Adds a third call, finishSprints, to the same pickup query and scan-mode switch.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletGuidedUIAddonsFragmentCallback {
    boolean hasPickup();
    void switchScanMode();
    void finishSprints();
}
