/*
 * Wraps one shared ID-scanning controller from a third-party SDK for the fragment currently using
 * it. getInstance keeps one instance for the process and points it at the calling fragment each
 * time. initialize configures the SDK controller only once, then swaps in the caller's listeners
 * on every call. initialize must run before scanFront, scanBack or callProcessImageServices, since
 * all three use the SDK controller and the stored fragment.
 */
package com.lantetor.sprintdrive.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.norvirel.mobilesdk.VelmeNoController;
import com.norvirel.mobilesdk.CardCroppingListener;
import com.norvirel.mobilesdk.ProcessImageRequestOptions;
import com.norvirel.mobilesdk.WebServiceListener;
import com.norvirel.mobilesdk.detect.AlignAndTapDescriptor;
import com.norvirel.mobilesdk.detect.HoldSteadyDescriptor;
import com.norvirel.mobilesdk.exceptions.AuthorizationException;
import com.norvirel.mobilesdk.exceptions.ConnectionException;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.views.BaseFragment;

public class IdScannerController {
    private static final String TAG = IdScannerController.class.getSimpleName();

    private static IdScannerController instance = null;
    private VelmeNoController velmeNoController;
    private BaseFragment fragment;

    /**
     * Each call replaces the stored fragment, so later scans and progress messages go to the most
     * recent caller.
     */
    public static final IdScannerController getInstance(BaseFragment fragment){
        if(instance == null){
            instance = new IdScannerController();
        }
        instance.setFragment(fragment);
        return instance;
    }

    private IdScannerController(){}

    private void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public void initialize(WebServiceListener webServiceListener, CardCroppingListener cardCroppingListener){
        // Setup runs only on the first call; later calls keep the existing configuration and only
        // replace the listeners below.
        if(velmeNoController == null) {
            Log.d(TAG, "initialize");

            // The progress indicator is shown here, but nothing in this class hides it.
            fragment.showProgress(fragment.getString(R.string.label_loader_idscan_initializing));

            velmeNoController = VelmeNoController.getInstance(fragment.getActivity());
            // The cloud address comes from a system property when it is set, and otherwise falls
            // back to the built-in default.
            velmeNoController.setCloudUrl(System.getProperty("sprintdrive.licenseUrl", "cssnwebservices.com"));
            velmeNoController.setWatermarkText("", 0, 30, 0, 0);

            velmeNoController.setPdf417BarcodeDialogWaitingBarcode(fragment.getString(R.string.label_fragment_title_driver_license),
                    fragment.getString(R.string.label_driver_license_unable_to_scan), 10,
                    fragment.getString(R.string.label_driver_license_retry), fragment.getString(R.string.button_yes));


            HoldSteadyDescriptor hsd = new HoldSteadyDescriptor();

            // Each descriptor is registered before its layout is set through the controller's
            // getter, so the layout applies to the registered object.
            velmeNoController.setHoldSteadyDescriptor(hsd);
            velmeNoController.getHoldSteadyDescriptor().setIdLayout(R.layout.hold_steady);

            AlignAndTapDescriptor atd = new AlignAndTapDescriptor();
            velmeNoController.setAlignAndTapDescriptor(atd);
            velmeNoController.getAlignAndTapDescriptor().setIdLayout(R.layout.align_and_tap);

            velmeNoController.setLicensekey("YOUR_LICENSE_KEY");
        }

        // Listeners are set on every call so that each fragment receives its own scan and
        // web-service callbacks.
        velmeNoController.setWebServiceListener(webServiceListener);

        velmeNoController.setCardCroppingListener(cardCroppingListener);
    }

    public void callProcessImageServices(Bitmap mFrontImage, Bitmap mBackImage, String mPDF417Data, Activity implementedActivity,
                                            ProcessImageRequestOptions pro){
        velmeNoController.callProcessImageServices(mFrontImage, mBackImage, mPDF417Data, implementedActivity, pro);
    }

    public void scanFront(){
        try {
            // Connection and authorization failures are only printed, so the caller gets no signal
            // that the camera did not open; scanBack behaves the same way.
            velmeNoController.showCameraInterface(fragment.getActivity(), false, 0, true);
        } catch (ConnectionException | AuthorizationException e) {
            e.printStackTrace();
        }
    }

    public void scanBack(){
        try {
            velmeNoController.showCameraInterface(fragment.getActivity(), false, 3, false);
        } catch (ConnectionException | AuthorizationException e) {
            e.printStackTrace();
        }
    }
}
