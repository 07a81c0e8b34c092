// Stand-in for Google Play services vision's Detector (the library can't be had here): detects
// items in each frame it receives and hands them to its processor.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }

    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    /** Detects the items of one frame and hands them, even none, to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> p = processor;
        if (p != null) {
            p.receiveDetections(new Detections<T>(items));
        }
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }
}
