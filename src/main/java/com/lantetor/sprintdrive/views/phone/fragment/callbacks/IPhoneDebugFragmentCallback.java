/*
 * Notifies the implementer that background service settings were changed.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneDebugFragmentCallback {
    void onBgServicesSettingsChanged();
}
