/*
 * Vehicle list reply; here the vehicle_profile field holds a list of profiles, not a single one.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.VehicleProfileModel;

import java.util.List;

public class GetVehicleListResponse extends SprintDriveAPIBaseResponse {
    public List<VehicleProfileModel> vehicle_profile;
}
