/*
 * Response to a batch tracking-log create call; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class BatchCreateTrackingLogResponse extends SprintDriveAPIBaseResponse {
}
