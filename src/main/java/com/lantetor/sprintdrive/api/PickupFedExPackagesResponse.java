/*
 * Response to a FedEx package pickup; it declares no fields of its own.
 */
package com.lantetor.sprintdrive.api;

public class PickupFedExPackagesResponse extends SprintDriveAPIBaseResponse {
}
