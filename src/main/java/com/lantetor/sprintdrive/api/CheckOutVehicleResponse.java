/*
 * Check-out result naming the driver and vehicle ids and the checklist items for that vehicle
 * type.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.VehicleTypeChecklistItemModel;

import java.util.List;

public class CheckOutVehicleResponse extends SprintDriveAPIBaseResponse {
    public Long driver_id;
    public Long vehicle_id;
    public List<VehicleTypeChecklistItemModel> vehicle_type_checklist;
}
