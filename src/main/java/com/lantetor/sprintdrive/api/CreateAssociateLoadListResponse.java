/*
 * Response to creating an associate load list, with nothing past its base.
 */
package com.lantetor.sprintdrive.api;

public class CreateAssociateLoadListResponse extends SprintDriveAPIBaseResponse {
}
