/*
 * Google directions reply: the status string and the routes found.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.api.google.RouteModel;

import java.util.List;

public class GMapDirectionsResponse {
    public String status;
    public List<RouteModel> routes;
}
