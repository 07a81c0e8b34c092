/*
 * Four no-argument notifications: directions, finish and delete presses, and a finished update.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletSprintListFragmentAdapterCallback {
    void onPressedDirections();
    void onPressedFinish();
    void onPressedDelete();
    void onUpdateFinished();
}
