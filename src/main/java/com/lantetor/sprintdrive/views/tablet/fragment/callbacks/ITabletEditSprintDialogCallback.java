/*
 * One notification that the load list needs updating.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletEditSprintDialogCallback {
    void onUpdateLoadList();
}
