/*
 * Lets an adapter ask its controller which package is active, as a string.
 */
package com.lantetor.sprintdrive.views.phone.fragment.adapters.controller;

public interface IPhoneFinishSprintScanPickupFragmentAdapterController {
    public String getActivePackage();
}
