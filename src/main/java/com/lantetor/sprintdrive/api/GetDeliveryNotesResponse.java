/*
 * Delivery notes reply: a plain list of note strings.
 */
package com.lantetor.sprintdrive.api;

import java.util.List;

public class GetDeliveryNotesResponse extends SprintDriveAPIBaseResponse {
    public List<String> delivery_notes;
}
