/*
 * Tracking log types reply, mapping each type key to its string value.
 */
package com.lantetor.sprintdrive.api;

import java.util.Map;

public class GetPackageTrackingLogTypesResponse extends SprintDriveAPIBaseResponse {
    public Map<String, String> package_tracking_log_types;
}
