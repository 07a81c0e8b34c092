package com.norvirel.mobilesdk.util;

import android.widget.Toast;

/**
 * A toast kept on screen by LongToast$1, which shows it again on every tick until cancelled is
 * set. Has no anonymous classes, whose class files would clash with LongToast$1.
 */
class LongToast {

    Toast toast;

    boolean cancelled;
}
