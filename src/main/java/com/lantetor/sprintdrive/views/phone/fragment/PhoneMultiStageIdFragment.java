/*
 * Captures a driver-license image and submits it for processing, updating shared multi-stage
 * progress. onCreate gets the scanner controller, and each onResume registers this fragment with
 * it as both the cropping listener and the web-service listener. Tapping the front or back hint
 * starts a scan. The cropping and barcode callbacks store the front bitmap and barcode text. The
 * process button sends them through processImage, and the completion callback flips the processed
 * flag. renderRightButton then relabels the button and, once processing succeeds, sets id_done on
 * the shared MultiStageDataModel.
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
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.IdScannerController;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class PhoneMultiStageIdFragment
        extends BaseFragment
        implements WebServiceListener, CardCroppingListener {
    public static final String TAG = PhoneMultiStageIdFragment.class.getSimpleName();

    private static final int MODE_SINGLE = 1;
    private static final int MODE_DUPLEX = 2;
    /**
     * Cropped front image; null until the first crop finishes, and the process button refuses to
     * submit while it is null.
     */
    private Bitmap front;
    private IdScannerController scannerController;
    private int mode;
    /**
     * True only after a successful processing result for the current front image; every new crop
     * resets it to false.
     */
    private boolean processed;

    private ImageView ivPreviewFront;
    private TextView tvHintFront;
    private TextView tvHintBack;
    private Button btnProcess;

    /**
     * Barcode text from the back scan; starts as "" and the callback maps null to "", so
     * processImage can call length() without a null check.
     */
    private String pDF417Str;

    /**
     * Object shared with the menu fragment that opened this screen; stays null if
     * setMultiStageData was never called, and only its id_done flag is written here.
     */
    private MultiStageDataModel multiStageData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        front = null;
        pDF417Str = "";
        scannerController = IdScannerController.getInstance(this);
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View v = inflater.inflate(R.layout.fragment_phone_multi_stage_id, null);

        ivPreviewFront = (ImageView) v.findViewById(R.id.ivPreviewFront);

        tvHintFront = (TextView) v.findViewById(R.id.tvHintFront);
        tvHintFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerController.scanFront();
            }
        });

        tvHintBack = (TextView) v.findViewById(R.id.tvHintBack);
        tvHintBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scannerController.scanBack();
            }
        });

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The same button has three roles: with no front image it shows a toast, after a
        // successful result it leaves the screen, otherwise it starts processing.
        btnProcess = (Button) v.findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (front != null) {
                    if (processed) {
                        getActivity().onBackPressed();
                    }
                    else {
                        processImage();
                    }
                }
                else {
                    showToast(getString(R.string.error_message_scan_front_first));
                }
            }
        });
        FontUtils.setTypeFaceForViews(
                new TextView[]
                        {tvHintFront, tvHintBack},
                new TextView[]
                        {btnCancel, btnProcess},
                new TextView[0]
        );

        renderRightButton();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks a sprint as being finished while this screen is visible; onStop clears the flag
        // and re-enables the drawer indicator.
        AppData.getInstance().setFinishingSprint( true );

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle( getTitleWithCustomFont(getString(R.string.label_fragment_title_driver_license)) );

        // Registration is repeated on every resume, so callbacks keep reaching this fragment after
        // it returns from the background.
        initIDScan();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint( false );

        super.onStop();
    }

    @Override
    public void onCardCroppingStart(Activity activity) {
    }

    @Override
    public void onCardCroppingFinish(Bitmap bitmap) {
        // A new front image invalidates any earlier result and clears the barcode. A back scanned
        // before the front is therefore dropped, and the next request goes out in single mode.
        Log.d(TAG, "onCardCroppingFinish");
        ivPreviewFront.setImageBitmap(bitmap);
        this.front = bitmap;
        this.processed = false;
        this.pDF417Str = "";
        renderRightButton();
    }

    @Override
    public void onPDF417Finish(String pDF417Str) {
        this.pDF417Str = (pDF417Str != null ? pDF417Str : "");
        tvHintBack.setText( pDF417Str );
    }

    @Override
    public void processImageServiceCompleted(Card card, int iResult, String errorMsg) {
        Log.d(TAG, "processImageServiceCompleted");
        // The result can arrive after the screen was detached. getString and getActivity need an
        // attached fragment, so nothing is touched then. While paused the progress is still hidden
        // and a success recorded; only the error dialog is skipped.
        if ( !isAdded() ) {
            return;
        }

        hideProgress();
        // Any nonzero result is treated as failure. The error message falls back to a default
        // string when the service supplies none.
        if ( iResult != 0 ) {
            if (this.isPaused) {
                return;
            }
            String formattedMessage = getString(R.string.default_string);
            if ( errorMsg != null ) {
                formattedMessage = errorMsg;
            }
            DialogUtils.displayAlert(
                    getActivity(),
                    getString(R.string.dialog_title_error), formattedMessage,
                    getString(R.string.button_ok),
                    null
            );
            return;
        }

        // On success, the next press of the process button goes back instead of resubmitting, and
        // the render below sets id_done on the shared data.
        processed = true;
        renderRightButton();
    }

    @Override
    public void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails, int iResult, String errorMsg) {

    }

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails licenseDetails, int iResult, String errorMsg) {

        if ( !isAdded() ) {
            return;
        }

        // Only hides the progress indicator; the license details are not used.
        hideProgress();
    }

    public void setMultiStageData(MultiStageDataModel multiStageData) {
        this.multiStageData = multiStageData;
    }

    private void initIDScan() {
        scannerController.initialize(
                this,
                this
        );
    }

    /**
     * Chooses among three states. With no front image, the hint is shown and the button text is
     * blank. With an unprocessed image, the hint is hidden and the button reads as a process
     * action. Once processed, the button shows the done label and the shared data gets id_done =
     * true.
     */
    private Runnable renderRightButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (front != null) {
                if (processed) {
                    if( multiStageData != null ) {
                        multiStageData.id_done = true;
                    }
                    btnProcess.setText(R.string.button_all_caps_done);
                }
                else {
                    btnProcess.setText(R.string.button_driver_license_process);
                }
                tvHintFront.setVisibility(View.GONE);
            }
            else {
                tvHintFront.setVisibility(View.VISIBLE);
                btnProcess.setText("");
            }
        }
    };
    private void renderRightButton() {
        // getActivity() is null once detached, so nothing is posted then. Posting through
        // runOnUiThread keeps view updates on the UI thread whichever thread the callback arrives
        // on.
        if ( !isAdded() ) {
            return;
        }

        getActivity().runOnUiThread(renderRightButtonRunnable);
    }

    private void processImage() {
        // The progress indicator shown here is hidden only in processImageServiceCompleted or
        // validateLicenseKeyCompleted.
        showProgress(getString(R.string.label_loader_idscan_processing));

        ProcessImageRequestOptions dataModel = ProcessImageRequestOptions.getInstance();

        // Card type and mode depend only on whether a barcode was read. For example, "" gives
        // single mode with type 0, and any non-empty text gives duplex mode with type 3.
        mode = MODE_SINGLE;
        dataModel.CSSNCardType = 0;
        if( pDF417Str.length() > 0 ) {
            mode = MODE_DUPLEX;
            dataModel.CSSNCardType = 3;
        }

        dataModel.autoDetectState = true;
        dataModel.stateID = -1;
        dataModel.reformatImage = true;
        dataModel.reformatImageColor = 0;
        dataModel.DPI = 150;
        dataModel.cropImage = false;
        dataModel.faceDetec = true;
        dataModel.signDetec = true;

        dataModel.iRegion = 0;

        // No back image is sent; the back side is represented only by the barcode string.
        scannerController.callProcessImageServices(
                front,
                null,
                this.pDF417Str,
                getActivity(),
                dataModel
        );
    }
}
