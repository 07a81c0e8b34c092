// Stand-in for Google Play services maps' Marker (the library can't be had here): a marker a
// GoogleMap holds.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private LatLng position;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        this.map = map;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }
}
