/*
 * Single no-argument callback the implementer receives once data has been saved.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneFinishSprintFragmentCallback {
    void onSavedData();
}
