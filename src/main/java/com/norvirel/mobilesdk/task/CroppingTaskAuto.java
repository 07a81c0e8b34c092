package com.norvirel.mobilesdk.task;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;

import com.android.zcardcapture.zcard;
import com.norvirel.mobilesdk.detect.CameraCardDetectPopover;

/**
 * Automatic mode: cuts the card out of a raw preview frame with the zcard detector. On tablets the
 * popover is dismissed before its host activity is closed.
 */
public class CroppingTaskAuto extends CroppingTaskBase {

    /**
     * Height over width of an ID-1 card, as the preview's detector uses for it.
     */
    private static final double CARD_RATIO = 0.637;

    private final zcard cardDetector;
    private final byte[] frame;
    private final int frameWidth;
    private final int frameHeight;
    private final int orientation;
    private final boolean popover;
    private final CameraCardDetectPopover detectPopover;

    /**
     * The frame size is read from the camera here, on the UI thread, while the camera is open.
     */
    public CroppingTaskAuto(Activity activity, zcard cardDetector, Camera camera, byte[] frame, int width, int height,
                            boolean popover, CameraCardDetectPopover detectPopover) {
        super(activity, width, height);
        this.cardDetector = cardDetector;
        this.frame = frame;
        Camera.Size size = camera.getParameters().getPreviewSize();
        this.frameWidth = size.width;
        this.frameHeight = size.height;
        this.orientation = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? zcard.PHOTO_MODE : zcard.LANDSCAPE_MODE;
        this.popover = popover;
        this.detectPopover = detectPopover;
    }

    @Override
    protected Bitmap cropCard() {
        cardDetector.create(frameWidth, frameHeight, CARD_RATIO, orientation);
        try {
            if (cardDetector.detect(frame) != 1) {
                return null;
            }
            int[] pixels = cardDetector.crop(frame, orientation);
            if (pixels == null) {
                return null;
            }
            return Bitmap.createBitmap(pixels, cardDetector.getCropWidth(), cardDetector.getCropHeight(),
                    Bitmap.Config.ARGB_8888);
        } finally {
            cardDetector.release();
        }
    }

    @Override
    protected void close() {
        if (popover) {
            detectPopover.dismiss();
        }
        super.close();
    }
}
