/*
 * Runs a full-screen barcode scanning activity for PDF417 and QR codes and hands the decoded text
 * to the controller's card-cropping listener. launch builds the intent with license and recognizer
 * extras, starts the activity, stores the dialog strings and starts a one-second countdown on a
 * Handler. All timer state is static and reaches the running activity through activeInstance,
 * which onCreateViewFinder sets. If the countdown hits zero while the activity is resumed,
 * scanning pauses and a dialog offers retry, which restarts the countdown, or give-up, which
 * reports "NA" and finishes. A successful scan stops the countdown, passes on the first result and
 * finishes.
 */
package com.norvirel.mobilesdk.detect.PDF417;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.detect.PDF417.defaultViewfinder.DefaultBarcodeSkin;

import java.util.ArrayList;

import mobi.pdf417.Pdf417MobiScanData;
import mobi.pdf417.Pdf417MobiSettings;

import net.photopay.base.BaseBarcodeActivity;
import net.photopay.hardware.orientation.Orientation;
import net.photopay.view.viewfinder.AbstractViewFinder;

public class CameraPDF417 extends BaseBarcodeActivity {

    private static final String LICENSE_OWNER = "YOUR_LICENSE_OWNER";

    private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";

    /**
     * Static, so it must be set before the activity builds its viewfinder; onSetupViewFinder reads
     * it.
     */
    public static boolean watermarkEnabled;
    /**
     * When non-null, createOverlayLayout places it horizontally centred between 100 dp top and
     * bottom margins.
     */
    public static Drawable overlayImage;

    private static Handler timerHandler;
    private static Runnable countdownTask;

    /**
     * Overwritten by startCountdown from uiStrings[2], and used again by the retry button to
     * refill remainingSeconds.
     */
    static int timeoutSeconds = 10;
    static int remainingSeconds = 0;
    private static boolean timerStarted = false;
    /**
     * Set in onCreateViewFinder; the countdown task uses it to pause and resume scanning, own the
     * dialog and finish the activity.
     */
    private static CameraPDF417 activeInstance = null;
    /**
     * If this is false when the count reaches zero, no dialog is shown and no further tick is
     * posted, so the countdown simply stops.
     */
    private static boolean activityResumed=true;
    private static String[] uiStrings ;

    private DefaultBarcodeSkin viewfinderSkin;

    public static void launch(Context packageContext,String[] extraProperties) {


        Intent intent = new Intent(packageContext, CameraPDF417.class);
        intent.putExtra("EXTRAS_LICENSE_KEY", LICENSE_KEY);
        intent.putExtra("EXTRAS_LICENSE_OWNER", LICENSE_OWNER);


        // get default settings for PDF417 recognizer
        Pdf417MobiSettings sett = new Pdf417MobiSettings();
        // enable PDF417 and QR code recognition
        sett.setPdf417Enabled(true);
        sett.setQrCodeEnabled(true);
        // The recognizer settings travel in the intent together with the license extras above.
        intent.putExtra("EXTRAS_SETTINGS", sett);

        packageContext.startActivity(intent);
        // setUiStrings must run before startCountdown, because startCountdown parses uiStrings[2]
        // as the timeout.
        setUiStrings(extraProperties);
        startCountdown();


    }

    /**
     * Expects title, message, timeout in seconds, retry button text and give-up button text;
     * falls back to defaults otherwise.
     */
    private static void setUiStrings(String[] extraProperties) {
        uiStrings = new String[5];
        // Only an array of exactly five entries is copied; null or any other length, say four
        // entries, gives all five defaults. Entries are not checked, so a non-numeric third entry
        // makes Integer.valueOf in startCountdown throw NumberFormatException.
        if    (extraProperties!=null&&extraProperties.length==5){
            for (int i=0;i<5;i++)uiStrings[i]=extraProperties[i];
        }else {
            uiStrings[0] = "Barcode Reader";
            uiStrings[1] = "Unable to scan the barcode?";
            uiStrings[2] = "10";
            uiStrings[3] = "Try Again";
            uiStrings[4] = "Yes";
        }
    }

    public static void extendTimeout(int additionSec) {
        // extend the countdown only once and not everytime the recognizer is restarted
        if (!timerStarted) {
            // Adds only on the first call after startCountdown, which resets timerStarted; with 7
            // seconds left, extendTimeout(5) gives 12 and a second call changes nothing. The retry
            // button does not reset the flag.
            remainingSeconds += additionSec;
        }

        timerStarted = true;
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED, null);
        if (timerHandler != null) {
            // Removing the pending tick stops the timeout dialog from appearing after the user has
            // backed out.
            timerHandler.removeCallbacks(countdownTask);
        }
        finish();

    }

    @Override
    protected boolean isOrientationAllowed(Orientation orientation) {
        // orientation changes are not allowed

        return false;
    }

    /**
     * Create the viewfinder skin for this activity
     *
     * @return viewfinder of the camera activity
     */
    @Override
    protected AbstractViewFinder onCreateViewFinder() {
        ViewGroup rotatableContainerLayout = createOverlayLayout();
        // The overlay built above becomes the skin's rotatable view, and the watermark is later
        // added to it.
        viewfinderSkin = new DefaultBarcodeSkin(this, rotatableContainerLayout, false);
        activeInstance=this;
        return viewfinderSkin;
    }

    /**
     * Create a custom UI for this activity
     *
     * @return Layout of the camera activity
     */
    private ViewGroup createOverlayLayout(){

        // create RelativeLayout which allows you to position your components in
        //   various relations to each other
        RelativeLayout cameraOverlay = new RelativeLayout(getApplicationContext());

        // define params for full screen
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        cameraOverlay.setLayoutParams(rparams);

        // add the overlay image, if one is set
        if(overlayImage!=null) {
            ImageView imageView = new ImageView(getApplicationContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Aligning to both parent top and bottom stretches the image's height between the two
            // margins.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            int margin=dpToPx(100);
            layoutParams.topMargin=margin;
            layoutParams.bottomMargin=margin;

            imageView.setLayoutParams(layoutParams);
            imageView.setImageDrawable(overlayImage);

            cameraOverlay.addView(imageView);
        }


        return cameraOverlay;
    }

    public int dpToPx(int dp){
        Resources r = getApplicationContext().getResources();
        // Scales by the display density, so at density 2.0, 100 dp becomes 200 px.
        int px = Math.round(dp * r.getDisplayMetrics().density);
        return px;
    }

    @Override
    protected void onSetupViewFinder(AbstractViewFinder viewfinder) {
        super.onSetupViewFinder(viewfinder);
        if (watermarkEnabled){
            // Runs after super has set up the viewfinder; each call adds another watermark label.
            viewfinderSkin.refreshWatermark();
        }
    }

    protected void onScanningDone(ArrayList<Pdf417MobiScanData> result) {
        // Only the first scan result is used, so the list must not be empty.
        Pdf417MobiScanData ad = result.get(0);

        // Stops the countdown so the timeout dialog cannot appear after a successful scan.
        timerHandler.removeCallbacks(countdownTask);

        if (VelmeNoController.getInstance().getCardCroppingListener()!=null) {
            VelmeNoController.getInstance().getCardCroppingListener().onPDF417Finish(ad.getBarcodeData());
        }
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activityResumed=false;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        activityResumed=true;
    }

    /**
     * Counts down once per second; when the timeout runs out, asks the user whether to retry or give up.
     */
    static void startCountdown(){
        // With the default "10", the countdown runs for ten one-second ticks.
        timeoutSeconds=Integer.valueOf(uiStrings[2]);

        remainingSeconds = timeoutSeconds;
        timerStarted = false;

        countdownTask = new Runnable() {
            @Override
            public void run() {
                // Decrement comes before the check, so with a timeout of 10 the first tick leaves
                // 9 and the dialog appears on the tenth tick, about 10 s after the start.
                remainingSeconds--;

                if (remainingSeconds == 0) {
                    if (activityResumed) {
                        // Scanning is paused while the dialog is open, so no result arrives during
                        // the choice.
                        activeInstance.pauseScanning();
                        AlertDialog.Builder adb = new AlertDialog.Builder(activeInstance);

                        adb.setNegativeButton(uiStrings[4], new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (VelmeNoController.getInstance().getCardCroppingListener() != null) {
                                    // Give-up reports "NA" in place of barcode data, so listeners
                                    // can tell a timeout from a scan.
                                    VelmeNoController.getInstance().getCardCroppingListener().onPDF417Finish("NA");
                                }
                                dialog.dismiss();
                                activeInstance.finish();

                            }
                        });

                        adb.setPositiveButton(uiStrings[3], new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // Retry refills the full timeout and posts the task again, because
                                // the task stopped rescheduling itself at zero.
                                remainingSeconds = timeoutSeconds;
                                timerHandler.postDelayed(countdownTask, 1000);
                                dialog.dismiss();
                                activeInstance.resumeScanning();
                            }
                        });

                        adb.setMessage(uiStrings[1]);
                        adb.setTitle(uiStrings[0]);

                        AlertDialog ad = adb.create();
                        ad.show();
                    }

                } else {
                    // Reschedules itself every second until the count reaches zero.
                    timerHandler.postDelayed(this, 1000);
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so ticks and dialog callbacks run on
        // the thread that called launch.
        timerHandler = new Handler();
        timerHandler.postDelayed(countdownTask, 1000);
    }
}
