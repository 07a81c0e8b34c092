/*
 * Checked-out status reply carrying the vehicle id as a Long.
 */
package com.lantetor.sprintdrive.api;

public class IsCheckedOutResponse extends SprintDriveAPIBaseResponse {
    public Long vehicle_id;
}
