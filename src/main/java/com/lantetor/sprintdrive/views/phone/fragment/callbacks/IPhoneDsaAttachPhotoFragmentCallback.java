/*
 * Single no-argument callback the implementer receives after a photo is saved.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneDsaAttachPhotoFragmentCallback {
    void onSavedPhoto();
}
