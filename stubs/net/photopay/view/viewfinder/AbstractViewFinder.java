// Stand-in for the PDF417 scanning SDK's AbstractViewFinder (the SDK can't be had here): the
// overlay a scanning activity shows over the camera and tells where a barcode was found.
package net.photopay.view.viewfinder;

import android.view.View;

import net.photopay.geometry.Point;

public abstract class AbstractViewFinder {
    public abstract void displayAutofocusFailed();

    public abstract void setDefaultTarget(int detectionStatus, boolean isHeader);

    public abstract void setNewTarget(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight,
                                      int uncertainty, int detectionStatus, boolean isHeader);

    public abstract void setPointSet(float[] pointSet, boolean biColorPointSet);

    /** The view that turns with the device, or null. */
    public abstract View getRotatableView();

    /** The view that stays fixed, or null. */
    public abstract View getFixedView();

    public abstract boolean isAnimationInProgress();
}
