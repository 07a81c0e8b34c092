/*
 * Dispatch result for FedEx packages: a statistics model and a list of dispatched package items,
 * added to the base response fields.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.DispatchDsaPackagesStatisticsModel;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;

import java.util.List;

public class DispatchFedExPackagesResponse extends SprintDriveAPIBaseResponse {

    public DispatchDsaPackagesStatisticsModel statistics;
    public List<DispatchFedExPackagesItem> packages;
}
