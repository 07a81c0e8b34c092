/*
 * Associate packages reply: a numeric record total beside the list of package detail models.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.AssociatePackageDataModel;

import java.util.List;

public class GetAssociatePackagesResponse extends SprintDriveAPIBaseResponse {
    public Integer total_records;
    public List<AssociatePackageDataModel> details;
}
