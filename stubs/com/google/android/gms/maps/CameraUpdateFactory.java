// Stand-in for Google Play services maps' CameraUpdateFactory (the library can't be had here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return position;
            }
        };
    }

    /** Centres the camera on the bounds; with no rendered view there is no zoom to fit. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(bounds.getCenter(), current.zoom, current.bearing);
            }
        };
    }
}
