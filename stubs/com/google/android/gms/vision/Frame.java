// Stand-in for Google Play services vision's Frame (the library can't be had here): one camera
// image, as handed to a Detector.
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

public class Frame {
    private ByteBuffer imageData;
    private int width;
    private int height;

    public ByteBuffer getImageData() {
        return imageData;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            frame.imageData = data;
            frame.width = width;
            frame.height = height;
            return this;
        }

        public Frame build() {
            return frame;
        }
    }
}
