package com.lantetor.sprintdrive.views.phone;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

/** Test support: stands in for the camera by handing a scan screen's barcode detector one frame. */
public final class CameraFrames {

    /** A frame showing a Code 128 label with the given text. */
    public static void scan(Object screen, String code) throws Exception {
        BitMatrix bits = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
        byte[] nv21 = new byte[bits.getWidth() * bits.getHeight() * 3 / 2];
        for (int y = 0; y < bits.getHeight(); y++) {
            for (int x = 0; x < bits.getWidth(); x++) {
                nv21[y * bits.getWidth() + x] = bits.get(x, y) ? 0 : (byte) 255;
            }
        }
        feed(screen, nv21, bits.getWidth(), bits.getHeight());
    }

    /** A frame showing the given picture (e.g. a QR code another screen displays), on a white margin. */
    public static void scan(Object screen, Bitmap picture) throws Exception {
        int margin = 20, w = picture.getWidth() + 2 * margin, h = picture.getHeight() + 2 * margin;
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inside = x >= margin && y >= margin && x < w - margin && y < h - margin;
                nv21[y * w + x] = inside && Color.red(picture.getPixel(x - margin, y - margin)) < 128 ? 0 : (byte) 255;
            }
        }
        feed(screen, nv21, w, h);
    }

    private static void feed(Object screen, byte[] nv21, int width, int height) throws Exception {
        Field field = screen.getClass().getDeclaredField("barcodeDetector");
        field.setAccessible(true);
        ((Detector<?>) field.get(screen)).receiveFrame(new Frame.Builder()
                .setImageData(ByteBuffer.wrap(nv21), width, height, ImageFormat.NV21).build());
    }

    private CameraFrames() {
    }
}
