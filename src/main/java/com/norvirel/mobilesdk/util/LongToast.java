package com.norvirel.mobilesdk.util;

import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * A toast kept on screen by ShowTimer, which shows it again on every tick until cancelled is
 * set.
 */
class LongToast {

    Toast toast;

    boolean cancelled;

    /**
     * Both callbacks return early once longToast.cancelled is set. longToast must be assigned before
     * the timer starts. It runs for millisInFuture, showing the toast again every
     * countDownInterval.
     */
    static final class ShowTimer extends CountDownTimer
    {
        LongToast longToast;

        protected ShowTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        public void onTick(long  millisUntilFinished) {
            if (longToast.cancelled) {
                return;
            }
            longToast.toast.show();
        }
      
        public void onFinish() {
            if (longToast.cancelled) {
                return;
            }
            longToast.toast.cancel();
        }
    }
}
