package com.norvirel.mobilesdk.util;

import android.os.CountDownTimer;

/**
 * Both callbacks return early once longToast.cancelled is set. longToast must be assigned before
 * the timer starts.
 */
final class LongToast$1 extends CountDownTimer
{
  LongToast longToast;

  protected LongToast$1() {
    super(0L, 0L); 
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
