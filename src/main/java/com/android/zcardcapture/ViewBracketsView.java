package com.android.zcardcapture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * This view is overlaid on top of the camera preview. It dims the area outside a centered frame
 * and draws brackets at the corners of that frame.
 *
 */
public final class ViewBracketsView extends View {
  private static final String className = ViewBracketsView.class.getName();

  private final int dimColor = 0x99000000;
  private final int bitmapDimColor = 0xb0000000;
  private final int bracketColor = 0xFFCCCCCC;

  private final Paint paint;
  private Bitmap bitmap;
  private android.graphics.Rect frame;

  // This constructor is used when the class is built from an XML resource.
  public ViewBracketsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Initialize these once for performance rather than calling them every time in onDraw().
    paint = new Paint();

  }

  @Override
  protected void onDraw(Canvas canvas) {
      
      
    int width = canvas.getWidth();
    int height = canvas.getHeight();

    // The frame is computed once from the first canvas size and then kept, so a later size change
    // still uses the old frame.
    if (frame == null) {
      frame = computeFrame(width, height);
    }

    // Draw dim rectangle around frame
    paint.setColor(bitmap != null ? bitmapDimColor : dimColor);
    // The top and bottom strips span the full width. The side strips run only between frame.top
    // and frame.bottom, so no area is dimmed twice.
    canvas.drawRect(0, 0, width, frame.top, paint);
    canvas.drawRect(0, frame.bottom, width, height, paint);
    canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
    canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
    
    paint.setColor(bracketColor);
    // Strokes are 20 wide and centred on the frame edge, so they reach 10 px either side. Lines
    // starting 10 px past the corner fill the square where two brackets meet.
    paint.setStrokeWidth(20);
    /*
     * Draw 4 brackets at the corners
     * Constants:
     *   50 -- length of the bracket lines
     *   10 -- stroke width / 2
     */
    canvas.drawLine(frame.left - 10, frame.top, frame.left + 50 + 5, frame.top, paint);
    canvas.drawLine(frame.left, frame.top, frame.left, frame.top + 50 + 5, paint);
    canvas.drawLine(frame.right - 50 - 5, frame.top, frame.right + 10, frame.top, paint);
    canvas.drawLine(frame.right, frame.top, frame.right, frame.top + 50 + 5, paint);
    canvas.drawLine(frame.right, frame.bottom - 50 - 5, frame.right, frame.bottom + 10, paint);
    canvas.drawLine(frame.right - 50 - 5, frame.bottom, frame.right, frame.bottom, paint);
    canvas.drawLine(frame.left - 10, frame.bottom, frame.left + 50 + 5, frame.bottom, paint);
    canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - 50 - 5, paint);
  }

    /**
     * Computes the frame rectangle for the brackets, centered inside the margins.
     */
  private android.graphics.Rect computeFrame(int width, int height) {
    // Example for 1080x1920: the space inside the margins is 1000x1840 and the height is
    // (int)(1000*0.637)=637, which fits. The frame is left 40, top 641, right 1040, bottom 1278.
    int margins = 40;

    int widthLessMargin = width - 2 * margins;
    int heightLessMargin = height - 2 * margins;

    float frameRatio = 0.637f; // frame height / frame width
    int heightBracket = (int) (widthLessMargin * frameRatio);
    int widthBracket = widthLessMargin;
    // Height-limited case, e.g. 1920x1080: 1172 exceeds 1000, so the height is clamped to 1000 and
    // the width becomes (int)(1000/0.637)=1569, giving left 175.
    if (heightBracket > heightLessMargin) {
        //by height
        heightBracket = heightLessMargin;
        widthBracket = (int) (heightBracket / frameRatio);
    }

    // Integer halving can leave the frame one pixel off centre. A canvas under 80 px in either
    // direction gives negative sizes and right < left.
    int rightFrame = (widthLessMargin + widthBracket) / 2 + margins;
    int topFrame = (heightLessMargin - heightBracket) / 2 + margins;
    int leftFrame = (widthLessMargin - widthBracket) / 2 + margins;
    int bottomFrame = (heightLessMargin + heightBracket) / 2 + margins;
    android.graphics.Rect frame = new android.graphics.Rect(leftFrame, topFrame, rightFrame, bottomFrame);
    return frame;
  }

}
