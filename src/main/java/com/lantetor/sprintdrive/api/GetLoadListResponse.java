/*
 * Load list reply for one route: its code, list id, load date and client name, separate integer
 * counts for packages, pickups, deliveries, delivered, waiting and sprints left, the packages in a
 * map keyed by string, and any route notifications.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.RouteNotification;

import java.util.List;
import java.util.Map;

public class GetLoadListResponse extends SprintDriveAPIBaseResponse {
    public String route_code;
    public Long vehicle_load_list_id;
    public String load_date;
    public String clients_name;
    public Integer package_count;
    public Integer pickup_count;
    public Integer delivery_count;
    public Integer delivered_count;
    public Integer waiting_count;
    public Integer sprint_left_count;
    public Map <String, PackageDataModel> packages;
    public List <RouteNotification> notifications;
}
