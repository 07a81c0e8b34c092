// Stand-in for Google Play services maps' Polyline (the library can't be had here): a line a
// GoogleMap holds until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;

    /** Adds the new line to owner, the list of lines its map holds. */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        owner.add(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
