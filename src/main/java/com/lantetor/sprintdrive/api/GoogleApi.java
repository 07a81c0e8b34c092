/*
 * Retrofit interface for the Google Maps directions and geocoding calls, used through
 * GoogleApiWrapper.
 */
package com.lantetor.sprintdrive.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface GoogleApi {

    /**
     * The paths start with a slash, so Retrofit resolves them against the host root and drops any
     * path on the base URL.
     */
    @Headers("Content-Type: application/json")
    @GET("/maps/api/directions/json")
    Call<GMapDirectionsResponse> getDirections (@Query("origin") String from, @Query("destination") String to, @Query("sensor") Boolean sensor, @Query("key") String apiKey);

    @Headers("Content-Type: application/json")
    @GET("/maps/api/geocode/json")
    Call<GMapReverseGeoResponse> reverseGeo(@Query("address") String coords, @Query("key") String apiKey);
}
