/*
 * Single vehicle profile reply: one VehicleProfileModel beside the base fields.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.VehicleProfileModel;

public class GetVehicleProfileResponse extends SprintDriveAPIBaseResponse {

    public VehicleProfileModel vehicle_profile;
}
