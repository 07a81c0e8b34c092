/*
 * Google geocode reply that reverseGeocode delivers: a status and the list of results.
 */
package com.lantetor.sprintdrive.api;

import com.lantetor.sprintdrive.models.GMapReverseGeoResultData;

import java.util.List;

public class GMapReverseGeoResponse {
    public String status;
    public List<GMapReverseGeoResultData> results;
}
