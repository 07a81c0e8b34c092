/*
 * getItemOffsets leaves a gap of height pixels below each row, and onDraw fills those gaps with a
 * gray rectangle across the RecyclerView's width, inside its left and right padding.
 */
package com.lantetor.sprintdrive.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lantetor.sprintdrive.R;

/**
 * Draws a one-pixel line under every row but the last of a vertical RecyclerView.
 */
public class LineDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private final int height = 1;

    public LineDividerItemDecoration(Context context) {
        paint.setColor(ContextCompat.getColor(context, R.color.ss_light_gray_2));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every row gets the bottom gap, including the last one, which is not painted.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // The loop stops one short of the child count, so the bottom attached child gets no line.
        // That child is the bottom row on screen, which is not always the adapter's last item.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // Adding translationY makes the line follow a row while it is being animated.
            int top = child.getBottom() + (int) child.getTranslationY();
            c.drawRect(left, top, right, top + height, paint);
        }
    }
}
