// Stand-in for Google Play services maps' Marker (the library can't be had here): a marker a
// GoogleMap holds.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
