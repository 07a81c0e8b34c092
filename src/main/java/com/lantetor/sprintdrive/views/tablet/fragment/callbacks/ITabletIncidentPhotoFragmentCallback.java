/*
 * One notification that a photo has been saved.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletIncidentPhotoFragmentCallback {
    void onSavedPhoto();
}
