/*
 * Completed deliveries reply, carrying the delivered packages as PackageDataModel entries.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.PackageDataModel;

import java.util.List;

public class GetCompletedDeliveriesResponse extends SprintDriveAPIBaseResponse {
    public List<PackageDataModel> packages;
}
