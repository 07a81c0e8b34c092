/*
 * Response for the DSA package transfer, adding no fields to the base result and error_message.
 */
package com.lantetor.sprintdrive.api;

public class TransferDsaPackagesResponse extends SprintDriveAPIBaseResponse {
}
