/*
 * Applies the app's three shared typefaces (regular, bold and light) from the global AppData font
 * data, either to groups of TextViews or to text wrapped in a styled span. The font data must be
 * loaded before any call.
 */
package com.lantetor.sprintdrive.utils;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

import com.lantetor.sprintdrive.models.AppData;

public final class FontUtils {

    public static final void setTypeFaceForViews(TextView[] regularTexts, TextView[] boldTexts, TextView[] lightTexts) {
        AppData appData = AppData.getInstance();
        // The order matters: position 0 is applied to regularTexts, 1 to boldTexts and 2 to
        // lightTexts in the loop below.
        Typeface[] fonts = {appData.getFontData().regular, appData.getFontData().bold, appData.getFontData().light};
        for (int i = 0; i < fonts.length; i++) {
            if (i == 0) {
                // A null array or a null entry is skipped, so callers can pass null for any group
                // they do not need.
                if (regularTexts != null) {
                    for (TextView regularText : regularTexts) {
                        if (regularText == null) {
                            continue;
                        }
                        regularText.setTypeface(fonts[i]);
                    }
                }
            } else if (i == 1) {
                if (boldTexts != null) {
                    for (TextView boldText : boldTexts) {
                        if (boldText == null) {
                            continue;
                        }
                        boldText.setTypeface(fonts[i]);
                    }
                }
            } else if (i == 2) {
                if (lightTexts != null) {
                    for (TextView lightText : lightTexts) {
                        if (lightText == null) {
                            continue;
                        }
                        lightText.setTypeface(fonts[i]);
                    }
                }
            }
        }
    }

    public static final CharSequence getRegularFormattedText(String text) {

        SpannableString s = new SpannableString(text);
        AppData appData = AppData.getInstance();
        // SPAN_INCLUSIVE_INCLUSIVE makes text inserted later at either end of the span take the
        // same typeface.
        int fontToSet = Spanned.SPAN_INCLUSIVE_INCLUSIVE;

        // The span covers the whole string, from 0 to its length, so an empty string gets a
        // zero-length span.
        s.setSpan(new TypefaceOxygenRegularSpan("", appData.getFontData().regular),
                0, s.length(), fontToSet);

        // Return the CharSequence {@code s}
        return s;
    }

    public static final CharSequence getBoldFormattedText(String text) {

        SpannableString s = new SpannableString(text);

        AppData appData = AppData.getInstance();
        int fontToSet = Spanned.SPAN_INCLUSIVE_INCLUSIVE;

        // Same as the regular variant, but with the bold typeface.
        s.setSpan(new TypefaceOxygenRegularSpan("", appData.getFontData().bold),
                0, s.length(), fontToSet);

        // Return the CharSequence {@code s}
        return s;
    }

    public static final CharSequence getLightFormattedText(String text) {

        SpannableString s = new SpannableString(text);
        AppData appData = AppData.getInstance();
        int fontToSet = Spanned.SPAN_INCLUSIVE_INCLUSIVE;

        // Same as the regular variant, but with the light typeface.
        s.setSpan(new TypefaceOxygenRegularSpan("", appData.getFontData().light),
                0, s.length(), fontToSet);

        // Return the CharSequence {@code s}
        return s;
    }

}
