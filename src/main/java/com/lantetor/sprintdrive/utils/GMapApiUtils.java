/*
 * Provides map coordinate helpers: extracting the location from a reverse-geocoding response,
 * shifting a latitude or longitude by a distance in meters, and building a padded bounding box
 * around a set of points. getBoundsFromList finds the extreme latitudes and longitudes, then
 * widens each side by a tenth of the given distance through the two adjust methods.
 */
package com.lantetor.sprintdrive.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lantetor.sprintdrive.api.GMapReverseGeoResponse;
import com.lantetor.sprintdrive.models.GMapReverseGeoResultData;
import com.lantetor.sprintdrive.models.GMapReverseGeoResultGeometryData;
import com.lantetor.sprintdrive.models.GMapReverseGeoResultGeometryLocationData;

import java.util.List;

public final class GMapApiUtils {
    private static final String TAG = GMapApiUtils.class.getSimpleName();

    public static final GMapReverseGeoResultGeometryLocationData getCoords(GMapReverseGeoResponse body){
        if(body != null) {
            String status = body.status;
            // Only a status of OK, in any letter case, yields a location, and only the first
            // result is used.
            if(status != null && status.equalsIgnoreCase("OK")){
                List<GMapReverseGeoResultData> results = body.results;
                if(results != null){
                    GMapReverseGeoResultData data = results.get(0);
                    GMapReverseGeoResultGeometryData gData = data.geometry;
                    if(gData != null){
                        return gData.location;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The shift is linear: 1000 meters adds 0.0089 to the latitude, and negative meters move it
     * the other way.
     */
    public static final double adjustLatitude(double lat, double meters){
        return lat + (meters * 0.0000089d);
    }

    /**
     * This is the latitude shift divided by cos(0.018 * lat), so it grows away from lat 0. At lat
     * 0 the divisor is 1, and 1000 meters adds 0.0089.
     */
    public static final double adjustLongitude(double lat, double lng, double meters){
        return  lng + (meters * 0.0000089d)/(Math.cos(0.018d * lat));
    }

    public static final LatLngBounds getBoundsFromList(float distance, LatLng[] latLngs){
        // Zero marks a side as not yet set, so a point lying exactly on a zero latitude or
        // longitude is replaced by the next point rather than kept. With a null or empty array,
        // all four sides stay 0.
        double north = 0d;
        double east = 0d;
        double west = 0d;
        double south = 0d;
        if(latLngs != null) {
            for (LatLng latLng : latLngs) {
                if (north != 0d) {
                    if (latLng.latitude > north) {
                        north = latLng.latitude;
                    }
                } else {
                    north = latLng.latitude;
                }
                if (east != 0d) {
                    if (latLng.longitude > east) {
                        east = latLng.longitude;
                    }
                } else {
                    east = latLng.longitude;
                }
                if (south != 0d) {
                    if (latLng.latitude < south) {
                        south = latLng.latitude;
                    }
                } else {
                    south = latLng.latitude;
                }
                if (west != 0d) {
                    if (latLng.longitude < west) {
                        west = latLng.longitude;
                    }
                } else {
                    west = latLng.longitude;
                }
            }
        }
        Log.d(TAG, "distance=" + distance);
        // Example: distance 500 gives adjust 50, so north rises by 50 * 0.0000089 = 0.000445 and
        // south drops by the same amount.
        double adjust = distance/10d;
        Log.d(TAG, "adjust=" + adjust);
        final double bound_north = adjustLatitude(north, adjust);
        // East is widened using the north latitude, and west using the south latitude.
        final double bound_east = adjustLongitude(north, east, adjust);
        final double bound_south = adjustLatitude(south, -adjust);
        final double bound_west = adjustLongitude(south, west, -adjust);

        LatLng northeast = new LatLng(bound_north, bound_east);
        LatLng southwest = new LatLng(bound_south, bound_west);
        Log.d(TAG, "north=" + north + ", east=" + east + ", west=" + west + ", south=" + south);
        Log.d(TAG, "bound_north=" + bound_north + ", bound_east=" + bound_east +
            ", bound_west=" + bound_west + ", bound_south=" + bound_south);
        return new LatLngBounds(southwest, northeast);
    }
}
