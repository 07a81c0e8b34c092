/*
 * Response to completing a load list; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class CompleteLoadListResponse extends SprintDriveAPIBaseResponse {
}
