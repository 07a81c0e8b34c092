/*
 * Response to a batch pickup; it carries only what the base response holds.
 */
package com.lantetor.sprintdrive.api;

public class BatchPickupResponse extends SprintDriveAPIBaseResponse {
}
