/*
 * Holds the result and error_message fields that the other response types extend.
 */
package com.lantetor.sprintdrive.api;

public class SprintDriveAPIBaseResponse {
    public String result;
    public String error_message;
}
