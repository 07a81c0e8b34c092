package com.norvirel.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;

import com.norvirel.mobilesdk.detect.AlignAndTapDescriptor;
import com.norvirel.mobilesdk.detect.CameraCardDetectActivityPopover;
import com.norvirel.mobilesdk.detect.CameraCardDetectAuto;
import com.norvirel.mobilesdk.detect.CameraCardDetectManual;
import com.norvirel.mobilesdk.detect.HoldSteadyDescriptor;
import com.norvirel.mobilesdk.detect.PDF417.CameraPDF417;
import com.norvirel.mobilesdk.exceptions.AuthorizationException;
import com.norvirel.mobilesdk.exceptions.ConnectionException;
import com.norvirel.mobilesdk.util.HttpProcessImageRequestTask;
import com.norvirel.mobilesdk.util.HttpRequestTask;
import com.norvirel.mobilesdk.util.HttpValidateLicenseRequestTask;
import com.norvirel.mobilesdk.util.Utils;

/**
 * Entry point of the SDK: holds its settings and listeners, validates the licence key and starts
 * the camera screens and the card-processing service. Scanning and processing need a validated
 * licence.
 */
public class VelmeNoController {

    private static final String TAG = VelmeNoController.class.getName();

    /**
     * Card type that reads the PDF417 barcode on the back instead of photographing a card.
     */
    private static final int CARD_TYPE_PDF417 = 3;

    /**
     * Card type of a passport; every other type is parsed as a driver's licence.
     */
    private static final int CARD_TYPE_PASSPORT = 2;

    /**
     * Error code reported when the licence is not validated.
     */
    private static final int ERROR_LICENSE = 7;

    private static final String processImageUrlFormat = "https://%s/CSSNService/CardProcessor/ProcessImage"
            + "?cardType=%d&autoDetectState=%b&stateId=%d&reformatImage=%b&reformatImageColor=%d"
            + "&dpi=%d&cropImage=%b&faceDetect=%b&signDetect=%b&region=%d";

    private static VelmeNoController instance = null;

    private Context context;
    private String cloudUrl;
    private String licenseKey;
    private WebServiceListener webServiceListener;
    private CardCroppingListener cardCroppingListener;
    private HoldSteadyDescriptor holdSteadyDescriptor;
    private AlignAndTapDescriptor alignAndTapDescriptor;
    private String watermarkText = "";
    private int watermarkMarginLeft;
    private int watermarkMarginTop;
    private int watermarkMarginRight;
    private int watermarkMarginBottom;
    private String[] pdf417DialogStrings;

    /**
     * Size of the cropped card image: an ID-1 card (85.6 x 54 mm) at 300 dpi.
     */
    private final int width = 1012;
    private final int height = 638;
    private int screenWidth;
    private int screenHeight;

    private VelmeNoController(Activity activity) {
        context = activity.getApplicationContext();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Creates the one instance on first call; later calls return it unchanged.
     */
    public static VelmeNoController getInstance(Activity activity) {
        if (instance == null) {
            instance = new VelmeNoController(activity);
        }
        return instance;
    }

    /**
     * Null until getInstance(Activity) has run.
     */
    public static VelmeNoController getInstance() {
        return instance;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    /**
     * Stores the key and validates it with the licence server; the result goes to
     * validateLicenseKeyCompleted, and scanning stays refused until the server accepts the key.
     */
    public void setLicensekey(String licenseKey) {
        this.licenseKey = licenseKey;
        AppContext.getInstance().setValidationState(TaskState.RUNNING);

        HttpValidateLicenseRequestTask task = new HttpValidateLicenseRequestTask(context);
        task.setCloudAddress(cloudUrl);
        task.setLicenceKey(licenseKey);
        task.setListener(new HttpRequestTask.NetworkListener() {
            @Override
            public void onResult(String result, int code) {
                LicenseDetails details = null;
                String errorMessage = result;
                if (code == 0) {
                    try {
                        details = LicenseDetails.licenseDetailsWithJson(result);
                    } catch (RuntimeException e) {
                        Log.v(TAG, "Unreadable licence answer.", e);
                    }
                    if (details == null || !details.isValid()) {
                        code = ERROR_LICENSE;
                        errorMessage = "License key is not valid.";
                    } else {
                        errorMessage = null;
                    }
                }
                AppContext.getInstance().setValidationState(code == 0 ? TaskState.COMPLETED : TaskState.FAILED);
                if (webServiceListener != null) {
                    webServiceListener.validateLicenseKeyCompleted(details, code, errorMessage);
                }
            }
        });
        task.execute();
    }

    /**
     * Opens the camera screen for the card type: the PDF417 reader for type 3, else the card
     * screen, automatic or manual, as a popover on tablets.
     */
    public void showCameraInterface(Activity activity, boolean tablet, int cardType, boolean automatic)
            throws ConnectionException, AuthorizationException {
        if (AppContext.getInstance().getValidationState() != TaskState.COMPLETED) {
            throw new AuthorizationException("License key is not validated.");
        }
        if (!Utils.isNetworkAvailable(activity)) {
            throw new ConnectionException("No network connection.");
        }

        if (cardType == CARD_TYPE_PDF417) {
            CameraPDF417.watermarkEnabled = !watermarkText.isEmpty();
            CameraPDF417.launch(activity, pdf417DialogStrings);
            return;
        }

        Class<?> screen = CameraCardDetectManual.class;
        if (automatic) {
            screen = tablet ? CameraCardDetectActivityPopover.class : CameraCardDetectAuto.class;
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("tablet", tablet);
        intent.putExtra("CARDTYPE", cardType);
        intent.putExtra("WATERMARK", !watermarkText.isEmpty());

        // Clears a CANCELED left by an earlier screen, which would drop this screen's crop.
        AppContext.getInstance().setCroppingState(TaskState.NEVER_STARTED);
        activity.startActivity(intent);
    }

    /**
     * Sends the images and barcode text to the card-processing service and reports the parsed card
     * to processImageServiceCompleted. Without a validated licence nothing is sent and an error is
     * reported.
     */
    public void callProcessImageServices(Bitmap frontImage, Bitmap backImage, String pdf417Data, Activity activity,
                                         final ProcessImageRequestOptions options) {
        if (AppContext.getInstance().getValidationState() != TaskState.COMPLETED) {
            if (webServiceListener != null) {
                webServiceListener.processImageServiceCompleted(null, ERROR_LICENSE, "License key is not validated.");
            }
            return;
        }

        final int cardType = options.CSSNCardType;
        String url = String.format(processImageUrlFormat, cloudUrl, cardType, options.autoDetectState,
                options.stateID, options.reformatImage, options.reformatImageColor, options.DPI,
                options.cropImage, options.faceDetec, options.signDetec, options.iRegion);

        AppContext.getInstance().setCardProcessingState(TaskState.RUNNING);
        HttpProcessImageRequestTask task = new HttpProcessImageRequestTask(activity, frontImage, backImage,
                cardType, licenseKey, pdf417Data);
        task.setListener(new HttpRequestTask.NetworkListener() {
            @Override
            public void onResult(String result, int code) {
                Card card = null;
                String errorMessage = result;
                if (code == 0) {
                    try {
                        card = (cardType == CARD_TYPE_PASSPORT) ? PassportCard.CSSNPassportCardWithJson(result)
                                : DriversLicenseCard.licenseCardWithJson(result);
                        errorMessage = null;
                    } catch (RuntimeException e) {
                        Log.v(TAG, "Unreadable card answer.", e);
                        code = 5;
                    }
                }
                AppContext.getInstance().setCardProcessingState(code == 0 ? TaskState.COMPLETED : TaskState.FAILED);
                if (webServiceListener != null) {
                    webServiceListener.processImageServiceCompleted(card, code, errorMessage);
                }
            }
        });
        task.execute(url);
    }

    /**
     * Text drawn over the camera screens (none when empty), with its margins in pixels.
     */
    public void setWatermarkText(String text, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        watermarkText = text;
        watermarkMarginLeft = marginLeft;
        watermarkMarginTop = marginTop;
        watermarkMarginRight = marginRight;
        watermarkMarginBottom = marginBottom;
    }

    /**
     * Texts of the dialog the PDF417 reader shows when no barcode is read within timeoutSeconds.
     */
    public void setPdf417BarcodeDialogWaitingBarcode(String title, String message, int timeoutSeconds,
                                                     String retryButton, String giveUpButton) {
        pdf417DialogStrings = new String[]{title, message, String.valueOf(timeoutSeconds), retryButton, giveUpButton};
    }

    public String getWatermarkText() {
        return watermarkText;
    }

    public int getWatermarkMarginLeft() {
        return watermarkMarginLeft;
    }

    public int getWatermarkMarginTop() {
        return watermarkMarginTop;
    }

    public int getWatermarkMarginRight() {
        return watermarkMarginRight;
    }

    public int getWatermarkMarginBottom() {
        return watermarkMarginBottom;
    }

    public void setWebServiceListener(WebServiceListener webServiceListener) {
        this.webServiceListener = webServiceListener;
    }

    public void setCardCroppingListener(CardCroppingListener cardCroppingListener) {
        this.cardCroppingListener = cardCroppingListener;
    }

    public CardCroppingListener getCardCroppingListener() {
        return cardCroppingListener;
    }

    public void setHoldSteadyDescriptor(HoldSteadyDescriptor holdSteadyDescriptor) {
        this.holdSteadyDescriptor = holdSteadyDescriptor;
    }

    public HoldSteadyDescriptor getHoldSteadyDescriptor() {
        return holdSteadyDescriptor;
    }

    public void setAlignAndTapDescriptor(AlignAndTapDescriptor alignAndTapDescriptor) {
        this.alignAndTapDescriptor = alignAndTapDescriptor;
    }

    public AlignAndTapDescriptor getAlignAndTapDescriptor() {
        return alignAndTapDescriptor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }
}
