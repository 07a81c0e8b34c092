// Stand-in for Google Play services maps' OnMapReadyCallback (the library can't be had here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
