/*
 * One notification that the data has been saved.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletFinishSprintFragmentCallback {
    void onSavedData();
}
