/*
 * Sprint details reply wrapping one SprintDetailsModel beside the base fields.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.SprintDetailsModel;

public class GetSprintDetailsResponse extends SprintDriveAPIBaseResponse {
    public SprintDetailsModel sprint_details;
}
