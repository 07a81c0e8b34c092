/*
 * Login reply: user, client, driver and location ids, a session identifier and a gmdate string.
 */
package com.lantetor.sprintdrive.api;

public class LoginDriverResponse extends SprintDriveAPIBaseResponse {

    public Long user_id;
    public Long client_id;
    public Long driver_id;
    public Long operating_location_id;
    public String session_identifier;
    public String gmdate;

}
