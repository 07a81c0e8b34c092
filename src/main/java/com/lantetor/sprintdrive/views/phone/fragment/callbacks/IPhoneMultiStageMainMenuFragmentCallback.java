/*
 * Notifies the implementer, with no arguments, that a stage has finished.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneMultiStageMainMenuFragmentCallback {
    void onStageFinished();
}
