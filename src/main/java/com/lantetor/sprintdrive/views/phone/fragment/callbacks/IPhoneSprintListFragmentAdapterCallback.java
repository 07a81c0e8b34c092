/*
 * Five no-argument hooks: one for a package update, and press handlers for details, delete, finish
 * and directions.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneSprintListFragmentAdapterCallback {
    void onUpdatePackages();
    void onPressedDetails();
    void onPressedDelete();
    void onPressedFinish();
    void onPressedDirections();
}
