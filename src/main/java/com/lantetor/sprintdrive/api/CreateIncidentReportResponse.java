/*
 * Response to filing an incident report; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class CreateIncidentReportResponse extends SprintDriveAPIBaseResponse {
}
