/*
 * No-argument callback fired after a photo is saved; same shape as the attach-photo callback.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneIncidentPhotoFragmentCallback {
    void onSavedPhoto();
}
