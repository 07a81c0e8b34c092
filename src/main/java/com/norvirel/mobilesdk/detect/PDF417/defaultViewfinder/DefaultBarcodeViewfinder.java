package com.norvirel.mobilesdk.detect.PDF417.defaultViewfinder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import net.photopay.geometry.Point;

/**
 * Fixed view of DefaultBarcodeSkin. Draws the scanning target over the camera: a centred frame by
 * default, or the outline of the found barcode, which glides to each new position. The outline is
 * green while a barcode is detected and white otherwise.
 */
public class DefaultBarcodeViewfinder extends View {

    private static final long MOVE_MILLIS = 200;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * The skin this view belongs to.
     */
    private DefaultBarcodeSkin skin;

    /**
     * x and y of the top-left, top-right, bottom-right and bottom-left corners as drawn now; null
     * draws the default frame.
     */
    private float[] corners;
    private ValueAnimator animator;
    private boolean detected;

    public DefaultBarcodeViewfinder(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    public void setSkin(DefaultBarcodeSkin skin) {
        this.skin = skin;
    }

    public void displayAutofocusFailed() {
        Toast.makeText(getContext(), "Autofocus failed, move the camera a little.", Toast.LENGTH_SHORT).show();
    }

    public void setDefaultTarget() {
        if (animator != null) {
            animator.cancel();
        }
        corners = null;
        invalidate();
    }

    /**
     * A non-zero status means a barcode is detected. The header flag does not change the drawing.
     */
    public void setDetectionStatus(int detectionStatus, boolean isHeader) {
        detected = detectionStatus != 0;
        invalidate();
    }

    /**
     * Moves the outline to the barcode's corners; uncertainty is not drawn.
     */
    public void setNewTarget(Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int uncertainty) {
        final float[] to = {topLeft.getX(), topLeft.getY(), topRight.getX(), topRight.getY(),
                bottomRight.getX(), bottomRight.getY(), bottomLeft.getX(), bottomLeft.getY()};
        if (animator != null) {
            animator.cancel();
        }
        if (corners == null) {
            corners = to;
            invalidate();
            return;
        }
        final float[] from = corners.clone();
        animator = ValueAnimator.ofFloat(0f, 1f).setDuration(MOVE_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                float[] now = new float[8];
                for (int i = 0; i < 8; i++) {
                    now[i] = from[i] + (to[i] - from[i]) * f;
                }
                corners = now;
                invalidate();
            }
        });
        animator.start();
    }

    public boolean isAnimationInProgress() {
        return animator != null && animator.isRunning();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(detected ? Color.GREEN : Color.WHITE);
        if (corners == null) {
            // Default frame: 80% of the width, a third as high as wide, in the middle.
            float w = getWidth() * 0.8f;
            float h = w / 3;
            float left = (getWidth() - w) / 2;
            float top = (getHeight() - h) / 2;
            canvas.drawRect(left, top, left + w, top + h, paint);
            return;
        }
        path.reset();
        path.moveTo(corners[0], corners[1]);
        for (int i = 2; i < 8; i += 2) {
            path.lineTo(corners[i], corners[i + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }
}
