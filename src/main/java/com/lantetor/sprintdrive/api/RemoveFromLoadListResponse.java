/*
 * Response to removing from a load list; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class RemoveFromLoadListResponse extends SprintDriveAPIBaseResponse{
}
