/*
 * Receives a remove press for one sprint, identified by its integer sprint id.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneEditSprintsDraggableAdapterController {
    void onPressRemove(int sprint_id);
}
