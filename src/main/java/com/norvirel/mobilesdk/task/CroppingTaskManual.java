/*
 * Decodes the taken JPEG into a bitmap, copies its pixels into an int array and runs a fresh
 * zcardany detector over them, then turns the first crop into an ARGB bitmap for the base task to
 * scale and report. A failed decode, no detection or a null crop yields null, which the base task
 * records as a failed cropping.
 */
package com.norvirel.mobilesdk.task;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import com.example.my.zcardany;

/**
 * Manual mode: cuts the first card found in a taken JPEG picture with the zcardany detector.
 */
public class CroppingTaskManual extends CroppingTaskBase {

    private final byte[] jpeg;

    public CroppingTaskManual(Activity activity, Camera camera, byte[] jpeg, int width, int height) {
        super(activity, width, height);
        this.jpeg = jpeg;
    }

    @Override
    protected Bitmap cropCard() {
        // decodeByteArray returns null for bytes it cannot decode, so the task ends as if no card
        // was found.
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        if (picture == null) {
            return null;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);

        zcardany cardDetector = new zcardany();
        cardDetector.create();
        try {
            // A result below 1 means nothing was detected; crop(0) then takes the first card
            // found.
            if (cardDetector.detectBuffer(pixels, w, h) < 1) {
                return null;
            }
            int[] card = cardDetector.crop(0);
            if (card == null) {
                return null;
            }
            return Bitmap.createBitmap(card, cardDetector.getCropWidth(), cardDetector.getCropHeight(),
                    Bitmap.Config.ARGB_8888);
        } finally {
            // Runs on every path, including the early null returns and exceptions.
            cardDetector.release();
        }
    }
}
