/*
 * Response to a vehicle check-in; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class CheckInVehicleResponse extends SprintDriveAPIBaseResponse {
}
