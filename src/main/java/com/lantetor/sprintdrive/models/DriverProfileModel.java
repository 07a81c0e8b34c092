package com.lantetor.sprintdrive.models;

/**
 * Class to manage information returned by get driver profile of the API call
 */
public class DriverProfileModel {

    /**
     * Location information for the driver returned by get a driver profile
     */
    public LocationInfoModel location_info;

    /**
     * Driver personal information data model returned by get a driver profile
     */
    public DriverInfoModel driver_info;
}
