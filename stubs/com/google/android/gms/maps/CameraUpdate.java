// Stand-in for Google Play services maps' CameraUpdate (the library can't be had here): a move of
// the map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
