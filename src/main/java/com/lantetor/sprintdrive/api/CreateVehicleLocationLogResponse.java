/*
 * Response to logging a vehicle location, with no fields beyond its base.
 */
package com.lantetor.sprintdrive.api;

public class CreateVehicleLocationLogResponse extends SprintDriveAPIBaseResponse {
}
