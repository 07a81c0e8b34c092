// Stand-in for Google Play services maps' GoogleMap (the library can't be had here): draws
// nothing, but holds the markers, lines and camera position it is given and tells its listeners
// when the camera has moved.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0f, 0f);
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerDragListener markerDragListener;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, polylines);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike the library, the move takes effect at once, and onCameraIdle runs inside this
        // call rather than after an animation.
        cameraPosition = update.apply(cameraPosition);
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        // The drag listener is stored but never called.
        markerDragListener = listener;
    }
}
