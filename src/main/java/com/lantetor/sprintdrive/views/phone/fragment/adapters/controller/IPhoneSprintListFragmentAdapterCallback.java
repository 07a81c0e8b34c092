/*
 * Single-method callback telling the implementer that an update has finished, with no arguments.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneSprintListFragmentAdapterCallback {
    void onUpdateFinished();
}
