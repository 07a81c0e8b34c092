/*
 * Touch events extend one Path, and the same path and paint are drawn by onDraw on screen and by
 * convertToBitmap into an image. signed becomes true on the first touch down and false again only
 * through clear. onLayout records the tallest height seen, which isMinimized compares against, and
 * then passes each layout on to the callback.
 */
package com.lantetor.sprintdrive.views.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad one signs on with a finger. The strokes are kept as one path in view coordinates.
 * The view counts as minimized while it is laid out shorter than the tallest height it has had,
 * as when the soft keyboard squeezes the screen.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint();
    /**
     * clear replaces the path with a new one, so an earlier signature drawn into a bitmap is not
     * affected.
     */
    private Path path = new Path();
    private boolean signed;
    private int maxHeight;
    private ISignatureViewLayoutChange callback;

    public SignatureView(Context context) {
        this(context, null);
    }

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 5 dp; for example, a density of 2 gives 10 px.
        paint.setStrokeWidth(5f * context.getResources().getDisplayMetrics().density);
    }

    public void setCallback(ISignatureViewLayoutChange callback) {
        this.callback = callback;
    }

    public void clear() {
        path = new Path();
        signed = false;
        invalidate();
    }

    public boolean hasSignature() {
        return signed;
    }

    public boolean isMinimized() {
        // maxHeight never shrinks. A view that was 800 px tall and is now 400 px counts as
        // minimized until it grows back to 800.
        return getHeight() < maxHeight;
    }

    /**
     * The signature in black on white, at the view's current size.
     */
    public Bitmap convertToBitmap() {
        // createBitmap does not accept a width or height of 0, hence the minimum of 1. The path
        // keeps its view coordinates, so while the view is minimized, strokes below the current
        // height fall outside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // maxHeight is updated before the callback runs, so isMinimized already reflects this
        // layout inside onUpdate.
        maxHeight = Math.max(maxHeight, bottom - top);
        if (callback != null) {
            callback.onUpdate(changed, left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // This stops a scrolling parent from taking over the drag while one signs.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y);
                signed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Touch points collected between two move events are added too. Without them, a
                // fast stroke would become a few straight segments.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                // Any other action, such as a cancel, is not consumed and causes no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
