/*
 * Operating locations reply: location models in a map keyed by string.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.OperatingLocationModel;

import java.util.Map;

public class GetOperatingLocationsResponse extends SprintDriveAPIBaseResponse {
    public Map<String, OperatingLocationModel> operating_locations;
}
