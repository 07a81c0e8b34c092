// Stand-in for Google Play services vision's CameraSource (the library can't be had here): opens
// the back camera with android.hardware.Camera, shows its preview on the given surface and feeds
// each NV21 preview frame to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Opens the first back-facing camera with a preview size close to the requested one, shows the
 * preview on the holder, and passes each NV21 preview frame to the detector until stop or release.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private final Detector<?> detector;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private boolean autoFocus;
    private Camera camera;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        camera = Camera.open();
        if (camera == null) {
            throw new IOException("No back-facing camera");
        }
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                if (best == null || distance(s) < distance(best)) {
                    best = s;
                }
            }
        }
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = params.getSupportedFocusModes();
        if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(params);
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        camera.setPreviewDisplay(holder);
        // Each frame goes to the detector directly in the preview callback, with no separate
        // processing thread and no dropping of frames, unlike the library's CameraSource, which
        // runs detection on a thread of its own.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21).build());
            }
        });
        camera.startPreview();
        return this;
    }

    public void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void release() {
        stop();
    }

    private int distance(Camera.Size s) {
        return Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
    }

    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean enabled) {
            source.autoFocus = enabled;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
