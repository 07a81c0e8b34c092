/*
 * One notification that the background services settings have changed.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletDebugFragmentCallback {
    void onBgServicesSettingsChanged();
}
