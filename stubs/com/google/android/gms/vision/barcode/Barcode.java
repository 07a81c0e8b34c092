// Stand-in for Google Play services vision's Barcode (the library can't be had here): one barcode
// found in a frame.
package com.google.android.gms.vision.barcode;

public class Barcode {
    /** Format mask meaning every format the detector can read. */
    public static final int ALL_FORMATS = 0;

    public final String displayValue;

    Barcode(String displayValue) {
        this.displayValue = displayValue;
    }
}
