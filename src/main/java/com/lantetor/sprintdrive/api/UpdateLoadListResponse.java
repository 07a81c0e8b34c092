/*
 * Reuses every field of GetLoadListResponse for the update_load_list reply and adds none.
 */
package com.lantetor.sprintdrive.api;

public class UpdateLoadListResponse extends GetLoadListResponse {
}
