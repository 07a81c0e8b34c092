/*
 * Acts as the scanner's viewfinder by pairing a DefaultBarcodeViewfinder as the fixed view with a
 * layout supplied by the caller as the rotatable view. Target, detection-status, autofocus-failure
 * and animation queries are forwarded to the fixed view, while point sets are ignored.
 * refreshWatermark adds a white text label in the bottom-right corner of the rotatable layout,
 * which must therefore be a RelativeLayout.
 */
package com.norvirel.mobilesdk.detect.PDF417.defaultViewfinder;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvirel.mobilesdk.VelmeNoController;

import net.photopay.geometry.Point;
import net.photopay.view.viewfinder.AbstractViewFinder;

/**
 * Default skin for CameraPDF417. Provides the default viewfinder and the rotatable
 * overlay layout, and can add a watermark to the overlay.
 */

public class DefaultBarcodeSkin extends AbstractViewFinder {

    /**
     * Rotatable overlay layout
     */
    private ViewGroup rotatableViewGroup = null;
    private boolean watermarkAdded = false;

    /**
     * Viewfinder that shows the detection target and progress during the scan
     */
    private DefaultBarcodeViewfinder fixedView = null;

    public DefaultBarcodeSkin(Activity scanActivity, ViewGroup viewGroup, boolean isRotationDisabled) {
        rotatableViewGroup = viewGroup;
        fixedView = new DefaultBarcodeViewfinder(scanActivity, null);
        // Gives the new viewfinder a reference back to this skin.
        fixedView.setSkin(this);
    }

    public void refreshWatermark() {
        addWatermark();
    }

    @Override
    public void displayAutofocusFailed() {
        fixedView.displayAutofocusFailed();
    }

    @Override
    public void setDefaultTarget(int mrtdDetectStatus, boolean isHeader) {
        // The target is reset to its default first, and the detection status is then applied on
        // top of it.
        fixedView.setDefaultTarget();
        fixedView.setDetectionStatus(mrtdDetectStatus, isHeader);
    }

    @Override
    public void setNewTarget(Point point1, Point point2, Point point3, Point point4, int i, int mrtdDetectStatus, boolean isHeader) {
        // The four corner points and the integer are forwarded unchanged; only the status is split
        // off into a separate call.
        fixedView.setNewTarget(point1, point2, point3, point4, i);
        fixedView.setDetectionStatus(mrtdDetectStatus, isHeader);
    }

    @Override
    public void setPointSet(float[] pointSet, boolean biColorPointSet) {
        // point sets are not drawn by this skin
    }

    @Override
    public View getRotatableView() {
        return rotatableViewGroup;
    }

    @Override
    public View getFixedView() {
        return fixedView;
    }

    @Override
    public boolean isAnimationInProgress() {
        return fixedView.isAnimationInProgress();
    }

    private void addWatermark() {
        final float scale = fixedView.getContext().getResources().getDisplayMetrics().density;
        final TextView mWaterkmark = new TextView(fixedView.getContext());
        mWaterkmark.setTextColor(Color.WHITE);
        // The label text comes from the controller singleton, so it must be set there before the
        // viewfinder is set up.
        mWaterkmark.setText(VelmeNoController.getInstance().getWatermarkText());
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The 30 is a right margin in raw pixels, not scaled by density.
        lp.setMargins(0, 0, 30, 0);

        mWaterkmark.setLayoutParams(lp);
        ((RelativeLayout) rotatableViewGroup).addView(mWaterkmark);
    }
}
