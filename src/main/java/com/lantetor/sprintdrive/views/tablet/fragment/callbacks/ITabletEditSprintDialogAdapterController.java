/*
 * One handler that receives the position of the row to remove.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.callbacks;

public interface ITabletEditSprintDialogAdapterController {
    void onPressRemove(int position);
}
