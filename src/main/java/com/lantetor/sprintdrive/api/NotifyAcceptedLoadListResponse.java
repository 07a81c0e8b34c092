package com.lantetor.sprintdrive.api;

/**
 * Only the inherited base fields are parsed from this reply.
 */
public class NotifyAcceptedLoadListResponse extends SprintDriveAPIBaseResponse {
    //There is nothing more here
}
