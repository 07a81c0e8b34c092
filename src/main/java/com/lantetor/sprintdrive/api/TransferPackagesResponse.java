/*
 * Adds a details string, a version string and three Long fields to the base result; the Longs are
 * boxed, so they stay null when never set.
 */
package com.lantetor.sprintdrive.api;

public class TransferPackagesResponse extends SprintDriveAPIBaseResponse {
    public String details;
    public Long load_list_id;
    public Long total_unmoved_packages;
    public Long total_moved_packages;
    public String version;
}
