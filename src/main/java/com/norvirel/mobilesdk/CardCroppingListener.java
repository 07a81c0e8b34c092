package com.norvirel.mobilesdk;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Results of the camera screens: the cropped card image and the PDF417 barcode text.
 */
public interface CardCroppingListener {

    void onCardCroppingStart(Activity activity);

    void onCardCroppingFinish(Bitmap image);

    void onPDF417Finish(String pdf417);
}
