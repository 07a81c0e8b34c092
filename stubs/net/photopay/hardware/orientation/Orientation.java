// Stand-in for the PDF417 scanning SDK's Orientation (the SDK can't be had here): how the device
// is held.
package net.photopay.hardware.orientation;

public enum Orientation {
    ORIENTATION_PORTRAIT,
    ORIENTATION_LANDSCAPE_RIGHT,
    ORIENTATION_PORTRAIT_UPSIDE,
    ORIENTATION_LANDSCAPE_LEFT
}
