/*
 * Response to creating one tracking log; InvalidDirectionsResponse extends it and adds nothing.
 */
package com.lantetor.sprintdrive.api;

public class CreateTrackingLogResponse extends SprintDriveAPIBaseResponse {
}
