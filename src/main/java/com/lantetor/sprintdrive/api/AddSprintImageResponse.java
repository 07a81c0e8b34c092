/*
 * Response for adding a sprint image; it adds nothing to the base response.
 */
package com.lantetor.sprintdrive.api;

public class AddSprintImageResponse extends SprintDriveAPIBaseResponse {
}
