package com.lantetor.sprintdrive.utils;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * Helpers for the camera screens.
 */
public final class CameraUtils {

    /**
     * Display orientation in degrees that shows the back camera's preview upright for the
     * activity's current rotation.
     */
    @SuppressWarnings("deprecation")
    public static int getPortraitOrientation(Activity activity, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Zoom steps 0, 1 and 2 give no zoom, half of maxZoom and maxZoom.
     */
    public static int getZoomvalue(int maxZoom, int zoomIndex) {
        return maxZoom * zoomIndex / 2;
    }
}
