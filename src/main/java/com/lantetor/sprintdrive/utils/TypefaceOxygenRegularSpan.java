package com.lantetor.sprintdrive.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text with the given Typeface (the app's fonts come
 * from assets, not from a family name).
 */
public class TypefaceOxygenRegularSpan extends TypefaceSpan {
    private final Typeface typeface;

    public TypefaceOxygenRegularSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        apply(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
