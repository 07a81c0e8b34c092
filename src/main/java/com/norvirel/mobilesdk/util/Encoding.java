package com.norvirel.mobilesdk.util;

import android.util.Base64;

public class Encoding {

    /**
     * Base64 with a line break every 76 characters; callers strip the breaks for headers.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
