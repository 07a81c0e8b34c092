/*
 * Response for assigning a load list, with no fields beyond its base.
 */
package com.lantetor.sprintdrive.api;

public class AssignLoadListResponse extends SprintDriveAPIBaseResponse {
}
