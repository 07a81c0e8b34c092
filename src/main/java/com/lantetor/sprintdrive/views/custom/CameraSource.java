/*
 * The Builder only sets the requested preview size and the focus mode. Then start opens the camera
 * under cameraLock, applies the size, the NV21 format and the focus and flash modes, starts a
 * frame thread and registers two callback buffers before starting the preview. previewCallback
 * receives each filled buffer and posts it to the frame thread for the detector. The detecting
 * flag lets one frame through at a time, and the buffer goes back to the camera once detection
 * ends. stop undoes all of this so that start can run again. setFlashMode, setZoom and getMaxZoom
 * change or read the open camera under the same lock.
 */
package com.lantetor.sprintdrive.views.custom;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * The app's own camera source on android.hardware.Camera: it shows the back camera's preview on a
 * surface and hands each preview frame (NV21) to the barcode detector on a worker thread. Frames
 * that arrive while the detector is busy are dropped. Unlike the Play services one it can set the
 * focus mode, the flash mode and the zoom.
 */
public class CameraSource {

    /**
     * Guards camera across the caller's thread and the frame thread. It is also held while a
     * buffer is handed back, so release cannot happen in the middle of that.
     */
    private final Object cameraLock = new Object();
    private final BarcodeDetector detector;
    /**
     * These are only a request; pickPreviewSize picks the closest size the camera supports.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private HandlerThread frameThread;
    private Handler frameHandler;
    /**
     * Volatile because it is set on the preview callback's thread and cleared on the frame thread.
     */
    private volatile boolean detecting;

    private CameraSource(BarcodeDetector detector) {
        this.detector = detector;
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, BarcodeDetector detector) {
            cameraSource = new CameraSource(detector);
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setFocusMode(String focusMode) {
            cameraSource.focusMode = focusMode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera and starts the preview on the holder's surface. A second call while
     * started does nothing.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none.
            Camera opened = Camera.open();
            if (opened == null) {
                throw new IOException("No back camera");
            }
            Camera.Parameters params = opened.getParameters();
            Camera.Size size = pickPreviewSize(params.getSupportedPreviewSizes());
            // When the camera lists no preview sizes, its default size stays in use.
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            if (focusMode != null && supports(params.getSupportedFocusModes(), focusMode)) {
                params.setFocusMode(focusMode);
            }
            if (flashMode != null && supports(params.getSupportedFlashModes(), flashMode)) {
                params.setFlashMode(flashMode);
            }
            opened.setParameters(params);
            // The size is read back from the camera rather than taken from the request, and the
            // buffer sizes and frame dimensions below depend on it.
            Camera.Size preview = opened.getParameters().getPreviewSize();
            previewWidth = preview.width;
            previewHeight = preview.height;

            try {
                opened.setPreviewDisplay(holder);
            } catch (IOException ex) {
                // Releasing the camera here frees it after a failure, and since the camera field
                // is still null, a later start tries again from the beginning.
                opened.release();
                throw ex;
            }

            frameThread = new HandlerThread("CameraSourceFrames");
            frameThread.start();
            frameHandler = new Handler(frameThread.getLooper());

            // NV21 uses 12 bits per pixel. For example, 1024x768 gives 1024 * 768 * 12 / 8 =
            // 1,179,648 bytes.
            int bufferSize = previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            // With two buffers, the camera can fill one while the detector reads the other. When
            // neither is free, the camera drops the frame.
            opened.addCallbackBuffer(new byte[bufferSize]);
            opened.addCallbackBuffer(new byte[bufferSize]);
            opened.setPreviewCallbackWithBuffer(previewCallback);
            opened.startPreview();
            // The field is set only after the preview has started, so the guard at the top of
            // start sees only a fully started camera.
            camera = opened;
        }
        return this;
    }

    /**
     * Stops the preview and frees the camera; start may be called again later.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                camera.stopPreview();
                // The callback is cleared before release so that no frame reaches previewCallback
                // after the camera is gone.
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
            if (frameThread != null) {
                // Quitting the looper drops any queued frame runnables. That is why detecting is
                // reset below: otherwise the next start would ignore every frame.
                frameThread.quit();
                frameThread = null;
                frameHandler = null;
            }
            detecting = false;
        }
    }

    public void release() {
        stop();
    }

    public void setFlashMode(String flashMode) {
        // The mode is stored even when no camera is open, so the next start applies it.
        this.flashMode = flashMode;
        synchronized (cameraLock) {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (supports(params.getSupportedFlashModes(), flashMode)) {
                    params.setFlashMode(flashMode);
                    camera.setParameters(params);
                }
            }
        }
    }

    /**
     * zoom is a step between 0 and getMaxZoom(); larger values are cut to the maximum.
     */
    public void setZoom(int zoom) {
        synchronized (cameraLock) {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (params.isZoomSupported()) {
                    // The step is clamped on both sides: with a maximum of 30, a request of 50
                    // gives 30 and -1 gives 0.
                    params.setZoom(Math.max(0, Math.min(zoom, params.getMaxZoom())));
                    camera.setParameters(params);
                }
            }
        }
    }

    /**
     * The camera's highest zoom step, or 0 before start or without zoom.
     */
    public int getMaxZoom() {
        synchronized (cameraLock) {
            if (camera != null) {
                Camera.Parameters params = camera.getParameters();
                if (params.isZoomSupported()) {
                    return params.getMaxZoom();
                }
            }
        }
        return 0;
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera previewCamera) {
            // A local copy is taken because stop can set the field to null on another thread
            // between the check and the post.
            Handler handler = frameHandler;
            if (detecting || handler == null || data == null) {
                // A frame that is skipped hands its buffer straight back, which keeps both buffers
                // in circulation.
                previewCamera.addCallbackBuffer(data);
                return;
            }
            // The flag is set before posting, so the next frame sees the detector as busy.
            detecting = true;
            final int width = previewWidth;
            final int height = previewHeight;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The array is wrapped, not copied. It stays safe because the camera gets
                        // it back only in the finally block below.
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                .build();
                        detector.receiveFrame(frame);
                    } finally {
                        detecting = false;
                        synchronized (cameraLock) {
                            // After stop the camera is null, so the buffer is simply dropped; a
                            // new start allocates fresh buffers.
                            if (camera != null) {
                                camera.addCallbackBuffer(data);
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * The supported size whose width and height differ least from the requested ones.
     */
    private Camera.Size pickPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // For a request of 1024x768, a size of 1280x720 scores 256 + 48 = 304 and 800x600
                // scores 224 + 168 = 392, so 1280x720 is chosen. On a tie, the first size in the
                // list wins.
                int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private static boolean supports(List<String> modes, String mode) {
        // A null list, such as the flash modes of a camera without a flash, counts as not
        // supported.
        return modes != null && modes.contains(mode);
    }
}
