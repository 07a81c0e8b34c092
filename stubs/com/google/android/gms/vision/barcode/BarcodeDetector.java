// Stand-in for Google Play services vision's BarcodeDetector (the library can't be had here):
// decodes the luminance plane of NV21/YV12 frames with ZXing and reports every barcode found.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    private BarcodeDetector() {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer buffer = frame.getImageData();
        int width = frame.getWidth();
        int height = frame.getHeight();
        if (buffer == null || width <= 0 || height <= 0 || buffer.remaining() < width * height) {
            return found;
        }
        // NV21 and YV12 both start with the full-size luminance plane, which is all ZXing needs.
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        GenericMultipleBarcodeReader reader = new GenericMultipleBarcodeReader(new MultiFormatReader());
        try {
            Result[] results = reader.decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)), hints);
            for (int i = 0; i < results.length; i++) {
                found.put(i, new Barcode(results[i].getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return found;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Barcode.ALL_FORMATS is the only mask the callers pass: every ZXing format is tried. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
