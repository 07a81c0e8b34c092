// Stand-in for Google Play services maps' GoogleMapOptions (the library can't be had here).
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean compassEnabled = true;
    boolean zoomControlsEnabled = true;

    public GoogleMapOptions compassEnabled(boolean enabled) {
        compassEnabled = enabled;
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }
}
