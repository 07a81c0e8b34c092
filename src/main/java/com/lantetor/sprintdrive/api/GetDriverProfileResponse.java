/*
 * Driver profile reply wrapping one DriverProfileModel beside the base fields.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.DriverProfileModel;

public class GetDriverProfileResponse extends SprintDriveAPIBaseResponse {

    public DriverProfileModel driver_profile;
}
