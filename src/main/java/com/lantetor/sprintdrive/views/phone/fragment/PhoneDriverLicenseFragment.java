/*
 * Lets the driver scan a license front and optionally its back barcode through
 * IdScannerController, send them for processing and, on success, mark the delivery group's packs
 * as ID scanned. The cropping callbacks store the front image and the barcode text. btnProcess
 * then calls processImage, and a successful WebServiceListener result sets processed.
 * renderRightButton turns the front and processed state into the button label, the hint visibility
 * and the group marking on the UI thread. onResume sets AppData's finishing-sprint flag, hides the
 * drawer indicator and initializes the scanner; onStop reverses the first two.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvirel.mobilesdk.Card;
import com.norvirel.mobilesdk.CardCroppingListener;
import com.norvirel.mobilesdk.LicenseActivationDetails;
import com.norvirel.mobilesdk.LicenseDetails;
import com.norvirel.mobilesdk.ProcessImageRequestOptions;
import com.norvirel.mobilesdk.WebServiceListener;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.IdScannerController;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

/**
 * Fragment for scanning a driver license.
 */
public class PhoneDriverLicenseFragment extends BaseFragment implements
    WebServiceListener, CardCroppingListener
{

    public static final String TAG = PhoneDriverLicenseFragment.class.getSimpleName();
    private static final int MODE_SINGLE = 1;
    private static final int MODE_DUPLEX = 2;

    private AppData appData;
    private Button btnProcess;
    private TextView tvHintFront;
    private TextView tvHintBack;
    private ImageView ivPreviewFront;
    private Bitmap front;
    private String pDF417Str;
    private IdScannerController scannerController;
    // scan mode: single or duplex
    private int mode;
    // true if image successfully processed
    // used with btnProcess text change
    private boolean processed;
    // group being delivered
    // used to mark scan as done after processing
    private FinishSprintModel group;

    /**
     * The group must be set before a successful processing run for its packs to be marked. With no
     * group the scan still completes, but nothing is marked.
     */
    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }    

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // A new fragment starts with no front image and an empty barcode string, which the rest of
        // the code reads as nothing scanned.
        front = null;
        pDF417Str = "";
        // The controller is fetched with this fragment, and initialize later passes this fragment
        // as both the result listener and the cropping listener.
        scannerController = IdScannerController.getInstance(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_driver_license, null);

        ivPreviewFront = (ImageView)v.findViewById(R.id.ivPreviewFront);

        tvHintFront = (TextView)v.findViewById(R.id.tvHintFront);
        tvHintFront.setTypeface(appData.getFontData().regular);
        // The front preview and the front image are set only in onCardCroppingFinish, not by this
        // click.
        tvHintFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerController.scanFront();
            }
        });

        tvHintBack = (TextView)v.findViewById(R.id.tvHintBack);
        tvHintBack.setTypeface(appData.getFontData().regular);
        tvHintBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerController.scanBack();
            }
        });

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        btnProcess = (Button)v.findViewById(R.id.btnProcess);
        btnProcess.setTypeface(appData.getFontData().bold);
        btnProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button has three states: with no front yet it shows a toast, with an
                // unprocessed front it starts processing, and once processed the same button
                // leaves the screen.
                if (front != null) {
                    if (processed) {
                        getActivity().onBackPressed();
                    } else {
                        processImage();
                    }
                } else {
                    showToast(getString(R.string.error_message_scan_front_first));
                }
            }
        });

        // This first call gives a fresh view the visible hint and an empty button label until a
        // front is scanned.
        renderRightButton();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag and the disabled drawer indicator are set again on each resume and cleared in
        // onStop.
        appData.setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(
            getTitleWithCustomFont(getString(R.string.label_fragment_title_driver_license))
        );

        // IDscan
        initIDScan();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        appData.setFinishingSprint(false);
        super.onStop();
    }

    //////////////////////////////////
    // IDscan
    //////////////////////////////////

    private void initIDScan() {
        scannerController.initialize(this, this);
    }

    //////////////////////////////////
    // Right button logic
    //////////////////////////////////

    private void renderRightButton() {
        // runs the update on the UI thread
        if (!isAdded()) {
            return;
        }
        // runOnUiThread runs the runnable at once on the UI thread or queues it otherwise, so
        // scanner callbacks can call this method from any thread.
        getActivity().runOnUiThread(renderRightButtonRunnable);
    }

    private Runnable renderRightButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (front != null) {
                if (processed) {
                    // We got driver licence
                    // Mark the group as scanned
                    if (group != null) {
                        // Every pack is cast to FinishSprintDeliveryGroupItemModel, so the group
                        // must hold only delivery items. Running this again just sets the same
                        // flags.
                        for (FinishSprintGroupItemModel pack : group.packs) {
                            ((FinishSprintDeliveryGroupItemModel)pack).id_scanned = true;
                        }
                    }
                    btnProcess.setText(R.string.button_all_caps_done);
                } else {
                    btnProcess.setText(R.string.button_driver_license_process);
                }
                // set explanation text to invisible
                tvHintFront.setVisibility(View.GONE);
            } else {
                // set explanation text to visible
                tvHintFront.setVisibility(View.VISIBLE);
                // nothing to process
                btnProcess.setText("");
            }
        }
    };

    //////////////////////////////////
    // Image processing
    //////////////////////////////////

    private void processImage() {
        // process driver licence
        showProgress(getString(R.string.label_loader_idscan_processing));
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();
        // Without back barcode text the request is single mode with card type 0; any non-empty
        // barcode text switches it to duplex mode and type 3.
        mode = MODE_SINGLE;
        options.CSSNCardType = 0;
        if (pDF417Str.length() > 0) {
            // back side barcode present
            mode = MODE_DUPLEX;
            options.CSSNCardType = 3;
        }
        // Every field is assigned on each call, because the options object comes from getInstance
        // and may still hold values from an earlier request.
        options.autoDetectState = true;
        options.stateID = -1;
        options.reformatImage = true;
        options.reformatImageColor = 0;
        options.DPI = 150;
        options.cropImage = false;
        options.faceDetec = true;
        options.signDetec = true;
        options.iRegion= 0;
        // No back image is sent; the back side is represented only by the barcode string.
        scannerController.callProcessImageServices(front, null, pDF417Str, getActivity(), options);
    }

    /////////////////////////
    // CSSN callbacks
    /////////////////////////

    //
    // WebServiceListener
    //

    @Override
    public void processImageServiceCompleted(Card card, int result, String errorMessage) {
        Log.d(TAG, "processImageServiceCompleted");
        // A result that arrives while the fragment is paused or detached is dropped before any
        // view is touched.
        if (isPaused) {
            return;
        }
        if (!isAdded()) {
            return;
        }
        hideProgress();

        // On failure processed stays false, so pressing the button again retries. A null error
        // message falls back to the default string.
        if (result != 0) { // non-zero result means failure
            String formattedMessage = getString(R.string.default_string);
            if (errorMessage != null) {
                formattedMessage = errorMessage;
            }
            DialogUtils.displayAlert(getActivity(),
                getString(R.string.dialog_title_error),
                formattedMessage, getString(R.string.button_ok), null);
        } else {
            // On success renderRightButton turns the button into Done and marks the group.
            processed = true;
            renderRightButton();
        }
    }

    @Override
    public void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails,
        int errorCode, String errorMessage) {
    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails licenseDetails,
        int result, String errorMessage) {

        // The validation result is not checked here; this only hides the progress view, also
        // while paused.
        hideProgress();
    }

    //
    // CardCroppingListener
    //

    @Override
    public void onCardCroppingStart(Activity activity) {
        // NOP
    }

    @Override
    public void onCardCroppingFinish(Bitmap image) {
        // A new front image cancels any earlier result: processed is cleared and the barcode
        // string is emptied, so an older back scan is not paired with this front, and the button
        // goes back to the process label.
        Log.d(TAG, "onCardCroppingFinish");
        ivPreviewFront.setImageBitmap(image);
        front = image;
        processed = false;
        pDF417Str = "";
        renderRightButton();
    }

    @Override
    public void onPDF417Finish(String str) {
        // Null is stored as empty so that processImage can call length() and treat it as no
        // barcode; the hint shows the raw barcode text.
        pDF417Str = (str == null) ? "" : str;
        tvHintBack.setText(str);
    }
}
