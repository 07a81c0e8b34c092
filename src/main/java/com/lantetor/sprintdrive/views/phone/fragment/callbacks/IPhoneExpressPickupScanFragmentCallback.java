/*
 * Passes a vehicle load list id, as a string, to the implementer.
 */
package com.lantetor.sprintdrive.views.phone.fragment.callbacks;

public interface IPhoneExpressPickupScanFragmentCallback {
    void setVehicle_load_list_id(String id);
}
