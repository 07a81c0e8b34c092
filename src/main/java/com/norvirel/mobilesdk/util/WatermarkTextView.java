package com.norvirel.mobilesdk.util;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * Half-transparent white text drawn over the camera preview.
 */
public class WatermarkTextView extends TextView {

    public WatermarkTextView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setAlpha(0.5f);
    }
}
