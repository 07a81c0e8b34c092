package com.lantetor.sprintdrive.models;

/**
 * Class to manage information returned by get driver profile of the API call
 */
public class DriverInfoModel {

    /**
     * Boxed id, so it may be null when it is not set.
     */
    public Long driver_id;
    public String first_name;
    public String last_name;
    public String start_date;
    public String driver_photo;

}
