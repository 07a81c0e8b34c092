// Stand-in for Google Play services maps' LatLngBounds (the library can't be had here): a
// rectangle given by its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double east = northeast.longitude;
        if (east < southwest.longitude) {
            east += 360.0;
        }
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (southwest.longitude + east) / 2.0);
    }
}
