package com.lantetor.sprintdrive.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public final class HtmlUtils {

    /**
     * Html.fromHtml in its legacy mode on every API level; null reads as "".
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (html == null) {
            html = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}
