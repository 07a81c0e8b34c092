// Stand-in for the PDF417 scanning SDK's Point (the SDK can't be had here): a point in view
// pixels.
package net.photopay.geometry;

public class Point {
    private final float x;
    private final float y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
