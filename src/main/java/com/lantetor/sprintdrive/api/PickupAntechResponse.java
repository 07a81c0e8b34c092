/*
 * Antech pickup reply, adding version and details strings to the base.
 */
package com.lantetor.sprintdrive.api;

public class PickupAntechResponse extends SprintDriveAPIBaseResponse  {

    public String version;
    public String details;

}
