/*
 * Overlays the camera preview around a frame rectangle given through setFrame, and draws nothing
 * while that rectangle is null. Each pass dims the four strips outside the frame. It then either
 * paints the held bitmap into the frame or draws a rounded grey outline with green bars on the
 * sides whose touched flags are set. The setters only store state; redraw then triggers a fresh
 * onDraw that uses it.
 */
package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside it, and highlights the sides of the frame that are touched.
 *
 */
public final class ViewfinderView extends View {
  private static final int[] pulseAlphas = { 0, 64, 128, 192, 255, 192, 128, 64 };

  private final int maskColor = 0x99000000;
  private final int bitmapMaskColor = 0xb0000000;
  private final int frameColor = 0xFFCCCCCC;
  private final int cornerColor = 0xFF00FF00;

  private int pulseIndex;

  private final Paint paint;
  private final Paint cornerPaint;
  private Bitmap bitmap;
  private android.graphics.Rect frame;

    /**
     * Each flag marks one side to paint green and keeps its value across draws until its setter
     * changes it.
     */
    private boolean touchedLeft = false;
    private boolean touchedUp = false;
    private boolean touchedRight = false;
    private boolean touchedDown = false;
  
  // This constructor is used when the class is built from an XML resource.
  public ViewfinderView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();
    cornerPaint = new Paint();
    getResources();
    pulseIndex = 0;
    
        // Software rendering is requested because onDraw clips with Region.Op.DIFFERENCE, which
        // hardware-accelerated canvases on many Android versions do not support.
        if (Build.VERSION.SDK_INT >= 11) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
  }

    public void setTouchedLeft(boolean isTouchedLeft) {
        touchedLeft = isTouchedLeft;
    }


    public void setTouchedUp(boolean isTouchedUp) {
        touchedUp = isTouchedUp;
    }

    public void setTouchedRight(boolean isTouchedRight) {
        touchedRight = isTouchedRight;
    }

    public void setTouchedDown(boolean isTouchedDown) {
        touchedDown = isTouchedDown;
    }

    /**
     * The rectangle is kept by reference in view pixel coordinates and read on every draw; passing
     * null turns the overlay off.
     */
    public void setFrame(android.graphics.Rect frame) {
        this.frame = frame;
    }
    
    
  @Override
  protected void onDraw(Canvas canvas) {
      if (frame == null) {
          return;
      }
      
      int width = canvas.getWidth();
      int height = canvas.getHeight();
      
      paint.setColor(bitmap != null ? bitmapMaskColor : maskColor);
      cornerPaint.setColor(bitmap != null ? bitmapMaskColor : maskColor);
    // Draw dim rectangle around frame
    canvas.drawRect(0, 0, width, frame.top, paint);
    // The top and bottom strips take the full width, so the side strips only span frame.top to
    // frame.bottom and nothing overlaps.
    canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
    canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
    canvas.drawRect(0, frame.bottom, width, height, paint);
      
    if (bitmap != null) {
      // Draw the opaque result bitmap over the scanning rectangle
      paint.setAlpha(0xA0);
      // A null source rectangle scales the whole bitmap into the frame at alpha 0xA0, which is 160
      // of 255.
      canvas.drawBitmap(bitmap, null, frame, paint);

    } else {

        paint.setColor(frameColor);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        
        cornerPaint.setColor(frameColor);
        cornerPaint.setStrokeWidth(10);
        cornerPaint.setStyle(Paint.Style.STROKE);
      
        //draw grey frame
        android.graphics.Rect greyFrame =
                new android.graphics.Rect(frame.left, frame.top, frame.right, frame.bottom);
        RectF rectGrey = new RectF(greyFrame);
        canvas.drawRoundRect(rectGrey, 10, 10, paint);
        
        //keep the green sides out of the area inside the grey frame
        android.graphics.Rect clipingRect = new android.graphics.Rect(
                frame.left + 5, frame.top + 5, frame.right - 5, frame.bottom - 5);
        // From here on, drawing lands only outside a rectangle inset 5 px from the frame. The
        // green fills therefore reach the grey stroke band but never the frame's interior.
        canvas.clipRect(clipingRect, Region.Op.DIFFERENCE);
        
        // Draw corners
        paint.setStyle(Paint.Style.FILL);
        cornerPaint.setStyle(Paint.Style.FILL);
        
        // Wraps from 7 back to 0 because the table has 8 entries.
        pulseIndex = (pulseIndex + 1) % pulseAlphas.length;
        paint.setColor(cornerColor);
        cornerPaint.setColor(cornerColor);
        int grad = 90;
        
        //draw left side
        if (touchedLeft) {
            canvas.drawRect(frame.left - 5, frame.top + 10, frame.left + 5, frame.bottom - 10,
                    paint);
            
            RectF cornerLeftTop = new RectF(
                    frame.left - 5, frame.top - 5, frame.left + 25, frame.top + 25);
            // Android angles start at three o'clock and run clockwise, so a start of -90 with a
            // -90 sweep is the upper-left quarter of a 30 px oval centred 10 px inside the corner.
            // The clip trims this wedge to a curved corner.
            canvas.drawArc(cornerLeftTop, -grad, -grad, true, cornerPaint);
            
            
            RectF cornerLeftBotton = new RectF(
                    frame.left - 5, frame.bottom - 25, frame.left + 25, frame.bottom + 5);
            // Six to nine o'clock: the lower-left quarter.
            canvas.drawArc(cornerLeftBotton, grad, grad, true, cornerPaint);
            
        }
        
        //draw up side
        if (touchedUp) {
            // The top and bottom bars have no arcs; their corners are filled only when the left or
            // right side is also flagged.
            canvas.drawRect(frame.left + 10, frame.top - 5, frame.right - 10, frame.top + 5, paint);
        }
        
        //draw right side
        if (touchedRight) {
            canvas.drawRect(frame.right - 5, frame.top + 10, frame.right + 5, frame.bottom - 10,
                    paint);
            
            RectF cornerRightTop = new RectF(
                    frame.right - 25, frame.top - 5, frame.right + 5, frame.top + 25);
            // Twelve to three o'clock: the upper-right quarter.
            canvas.drawArc(cornerRightTop, -grad, grad, true, cornerPaint);
            
            RectF cornerRightBotton = new RectF(
                    frame.right - 25, frame.bottom - 25, frame.right + 5, frame.bottom + 5);
            // Six back to three o'clock: the lower-right quarter.
            canvas.drawArc(cornerRightBotton, grad, -grad, true, cornerPaint);
            
        }

        //draw down side
        if (touchedDown) {
            canvas.drawRect(frame.left + 10, frame.bottom - 5, frame.right - 10, frame.bottom + 5,paint);
        }
    }
  }
 
  /**
   * Calls invalidate, so it must run on the UI thread.
   */
  public void redraw() {
    invalidate();
  }
}
