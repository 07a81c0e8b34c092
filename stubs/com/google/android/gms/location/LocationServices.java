// Stand-in for Google Play services' LocationServices (the library can't be had here): the
// location API, backed by Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public class LocationServices {
    public static final Api API = new Api(Context.LOCATION_SERVICE);

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
