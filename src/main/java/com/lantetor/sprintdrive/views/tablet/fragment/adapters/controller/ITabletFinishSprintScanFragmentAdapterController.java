/*
 * Three read-only queries an implementer answers: the package group items, which package is active
 * (as a string), and whether the group is a pickup.
 */
package com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller;

import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;

import java.util.List;

public interface ITabletFinishSprintScanFragmentAdapterController {
    List<FinishSprintGroupItemModel> getPackages();
    String getActivePackage();
    boolean isPickupGroup();
}
