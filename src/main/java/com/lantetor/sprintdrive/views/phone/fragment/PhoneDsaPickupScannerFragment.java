/*
 * Scans package barcodes with the camera, keeps each distinct scanned value in the stored DSA
 * label list in app settings, and shows how many stored labels fall into each carrier group.
 * Detections arrive on the barcode detector's processor, which throttles scanning through
 * disableScan and a handler-posted re-enable, then appends new codes, plays a sound and refreshes
 * the counters on the UI thread. Camera objects are built in onResume and released when the
 * preview surface is destroyed. The Next button sends the stored list to the dispatch API, and the
 * response callback prunes the sent ids and opens a result fragment or shows an error.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.DispatchFedExPackagesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.DispatchDsaPackagesStatisticsModel;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFedExPickupMainView;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes itself as the main view to the dispatch selection and dispatch result fragments it opens,
 * and receives setShouldReset through IPhoneFedExPickupMainView.
 */
public class PhoneDsaPickupScannerFragment extends BaseFragment implements IPhoneFedExPickupMainView {

    public static final String TAG = PhoneDsaPickupScannerFragment.class.getSimpleName();

    /**
     * Milliseconds that scanning stays off after a detection, counted from when scanDelayToggle
     * runs on the UI thread rather than from the detection itself.
     */
    private static final int SCAN_DELAY = 1500;

    /**
     * The four counter views start hidden and are shown only while their count is above zero.
     */
    private TextView tvFedExLabelsValue;
    private TextView tvDhlLabelsValue;
    private TextView tvBergenLabelsValue;
    private TextView tvOtherLabelsValue;
    private SurfaceView svCameraView;

    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * Set by surfaceCreated and cleared by deinitCameraModules; startCamera is only reached while
     * it is true, so the camera is never started on a holder with no surface.
     */
    private boolean isSurfaceCreated;
    /**
     * Written on the detector thread by delayScan and on the handler's thread by scanEnable; while
     * true, every detection is dropped.
     */
    private boolean disableScan;

    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    /**
     * Set through setShouldReset and cleared in onResume.
     */
    private boolean shouldReset;

    /**
     * Screen size in pixels, read once in onCreate and requested as the camera preview size.
     */
    private int width;
    private int height;

    /**
     * Blocks any new sound from the moment one starts until 3000 ms after a player completes, via
     * mediaToggle.
     */
    private boolean isPlaying;

    private SprintDriveAPIWrapper api;
    /**
     * Copy of the ids sent by the latest dispatch, so the success handler removes only those and
     * not labels scanned while the request was pending.
     */
    private List<String> dispatchedPackageIds;
    private Callback<DispatchFedExPackagesResponse> dispatchFedExPackagesCb = new Callback<DispatchFedExPackagesResponse>() {

        @Override
        public void onResponse(Call<DispatchFedExPackagesResponse> call, Response<DispatchFedExPackagesResponse> response) {
            // The response can arrive after the fragment is detached, when getString and
            // getContext no longer work, so late responses are dropped.
            if (!isAdded()) {
                return;
            }

            hideProgress();

            if (response != null) {
                DispatchFedExPackagesResponse body = response.body();
                if (body != null) {
                    String result = body.result;
                    if (result != null) {
                        // The result is compared to SUCCESS ignoring case; any other non-null
                        // result shows the server's error_message, while a null response, body or
                        // result falls through to the default message.
                        if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {

                            // Remove the sent packages from the scanned list after successfully validated
                            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                            // On success the sent packages are removed from the stored list before the
                            // package list is checked, so they are removed even when showResultsView
                            // finds no packages. Labels scanned after sending are kept.
                            ArrayList<String> packageIds = new ArrayList<String>(appSettings.getDsaScannedLabels());
                            // Example: with [A, B] sent and C scanned while waiting, the stored
                            // list is [A, B, C]; removing the copy leaves [C].
                            if (dispatchedPackageIds != null) {
                                packageIds.removeAll(dispatchedPackageIds);
                            }
                            appSettings.setDsaScannedLabels(packageIds);

                            showResultsView(body.packages, body.statistics);
                        } else {
                            showToast(body.error_message);
                        }
                        return;
                    }
                }
            }

            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<DispatchFedExPackagesResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }

            hideProgress();

            // UnknownHostException usually means the host could not be resolved, so the connection
            // message is shown instead of the generic one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));

            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Reopens scanning; scheduled by scanDelayToggle SCAN_DELAY ms after it runs.
     */
    private Runnable scanEnable = new Runnable() {
        @Override
        public void run() {
            disableScan = false;
            Log.d(TAG, "delayScan false");
        }
    };

    /**
     * Posted to the UI thread by delayScan so the delayed re-enable is scheduled from there, since
     * delayScan itself runs on the detector thread.
     */
    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, SCAN_DELAY);
        }
    };

    /**
     * Ends the sound lock set in playBeep.
     */
    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    /**
     * The camera starts only after both surfaceCreated and surfaceChanged have run; destroying the
     * surface releases the camera and detector, which the next onResume rebuilds.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // surfaceChanged may be delivered again for a new size; startCamera is then called
            // again on the same camera source.
            if (isSurfaceCreated) {
                startCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            deinitCameraModules();
        }
    };

    /**
     * receiveDetections runs on the detector's own thread, which is why UI work below is posted to
     * the UI thread.
     */
    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Empty frames return before the throttle check so they do not start a delay.
            if (barcodes.size() == 0) return;

            if (disableScan) {
                return;
            }

            // Scanning is disabled before the code is handled so frames arriving meanwhile are
            // ignored; when several barcodes are in one frame only the first is used.
            delayScan();
            String scannedCode = barcodes.valueAt(0).displayValue;
            // An empty displayValue plays the error sound but still consumes the scan delay.
            if (scannedCode.length() > 0) {
                handleScannedCode(scannedCode);
            } else {
                playBeep(false);
            }

            return;
        }
    };

    /**
     * Shared by both players, so either sound finishing clears isPlaying 3000 ms later.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    /**
     * Runs on the UI thread; each count re-reads the stored list, so the views always reflect what
     * is saved.
     */
    private Runnable updateScannedPackagesDataRunnable = new Runnable() {
        @Override
        public void run() {
            // FedEx labels
            int fedexLabels = countFedExLabels();
            if (fedexLabels > 0) {
                tvFedExLabelsValue.setText(String.format(getString(R.string.format_scanned_fedex), Integer.toString(fedexLabels)));
                tvFedExLabelsValue.setVisibility(View.VISIBLE);
            } else {
                tvFedExLabelsValue.setVisibility(View.GONE);
            }

            // DHL labels
            int dhlLabels = countDhlLabels();
            if (dhlLabels > 0) {
                tvDhlLabelsValue.setText(String.format(getString(R.string.format_scanned_dhl), Integer.toString(dhlLabels)));
                tvDhlLabelsValue.setVisibility(View.VISIBLE);
            } else {
                tvDhlLabelsValue.setVisibility(View.GONE);
            }

            // Bergen labels
            int bergenLabels = countBergenLabels();
            if (bergenLabels > 0) {
                tvBergenLabelsValue.setText(String.format(getString(R.string.format_scanned_bergen), Integer.toString(bergenLabels)));
                tvBergenLabelsValue.setVisibility(View.VISIBLE);
            } else {
                tvBergenLabelsValue.setVisibility(View.GONE);
            }

            // Other labels
            int otherLabels = countOtherLabels();
            if (otherLabels > 0) {
                tvOtherLabelsValue.setText(String.format(getString(R.string.format_scanned_others), Integer.toString(otherLabels)));
                tvOtherLabelsValue.setVisibility(View.VISIBLE);
            } else {
                tvOtherLabelsValue.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Opens the dispatch selection fragment with the stored label list and this fragment as its
     * main view.
     */
    private Runnable showDispatchSelectionDialogRunnable = new Runnable() {
        @Override
        public void run() {

            // Show dispatch selection dialog
            final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            List<String> packageIds = appSettings.getDsaScannedLabels();

            PhoneDispatchSelectionFragment fragment = new PhoneDispatchSelectionFragment();
            fragment.setMainView(PhoneDsaPickupScannerFragment.this);
            fragment.setPackageIds(packageIds);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDispatchSelectionFragment.TAG, true, TAG);
        }
    };

    /**
     * Shared by scanDelayToggle and the completion listener to post delayed runnables.
     */
    private Handler handler;

    public PhoneDsaPickupScannerFragment() {
        super();

        // A Handler built with no looper argument binds to the looper of the thread running the
        // constructor, and posted runnables run there.
        handler = new Handler();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The API wrapper, display size and both sound players are set up once per fragment
        // instance; the players are released in onDestroy.
        api = SprintDriveAPIWrapper.getInstance(getContext());

        DisplayMetrics displayMetrics =  getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);

        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With a null parent the root's layout parameters from the XML are not applied.
        View v = inflater.inflate(R.layout.fragment_phone_dsa_pickup_scanner, null);

        // GUI elements
        tvFedExLabelsValue = (TextView) v.findViewById(R.id.tvFedExLabelsValue);
        tvDhlLabelsValue = (TextView) v.findViewById(R.id.tvDhlLabelsValue);
        tvBergenLabelsValue = (TextView) v.findViewById(R.id.tvBergenLabelsValue);
        tvOtherLabelsValue = (TextView) v.findViewById(R.id.tvOtherLabelsValue);
        TextView tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                List<String> packageIds = appSettings.getDsaScannedLabels();
                // Sending happens only when at least one label is stored; otherwise a toast
                // reports the empty list.
                if (packageIds.size() > 0) {
                    dispatchPackages();
                    return;
                }

                showToast(getString(R.string.error_message_dispatch_empty));
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[]{
                        tvScanLabel,
                        tvFedExLabelsValue,
                        tvDhlLabelsValue,
                        tvBergenLabelsValue,
                        tvOtherLabelsValue,
                },
                new TextView[]{
                        btnNext
                },
                new TextView[0]);

        // Counters are hidden until onResume's update shows the ones with a count.
        tvFedExLabelsValue.setVisibility(View.GONE);
        tvDhlLabelsValue.setVisibility(View.GONE);
        tvBergenLabelsValue.setVisibility(View.GONE);
        tvOtherLabelsValue.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set title for the Toolbar
        setActionBarDrawerToggleIndicatorEnabled(false);
        // Hides the drawer toggle and sets the title each time the fragment resumes; onStop
        // restores the toggle.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_warehouse_scan)));

        // Initialize camera modules and show the preview
        initCameraModules();

        if (shouldReset) {
            shouldReset = false;
        }

        // Update scanned packages data
        updateScannedPackagesData();
    }

    @Override
    public void onStop() {
        // Restores the drawer toggle hidden in onResume before the base class stops.
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Each player is released once here, after which playBeep must not run.
        if (successMp != null) {
            successMp.release();
        }
        if (errorMp != null) {
            errorMp.release();
        }
        super.onDestroy();
    }

    /**
     * Builds the detector and camera source only when absent, so repeated resumes reuse them until
     * deinitCameraModules nulls them.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if (cameraSource == null) {
            // The detector must exist first because the camera source feeds its frames to it,
            // which then reach processor.
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true)
                    .build();
        }

        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                // Registering the callback lets a surface created later start the camera through
                // surfaceChanged.
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // Re-attached on every init because deinitCameraModules sets the processor to null before
        // releasing.
        barcodeDetector.setProcessor(processor);

        // When the surface already exists there will be no fresh surfaceChanged, so the camera is
        // started right away.
        if (isSurfaceCreated) {
            startCamera();
        }
    }

    /**
     * Unregisters the surface callback first, then stops and releases the camera before the
     * detector, and nulls both so the next init rebuilds them.
     */
    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
                isSurfaceCreated = false;
            }
        }

        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (barcodeDetector != null) {
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }

    /**
     * Without the camera permission this returns silently and no preview starts; no permission
     * request is made here.
     */
    private void startCamera() {

        // Check for permission
        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                return;
            }

            // Starting the camera
            cameraSource.start(svCameraView.getHolder());

        } catch (IOException ex) {
            // Failures from starting the camera are only logged, leaving the preview blank.
            Log.d(TAG, ex.getMessage());
        } catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    /**
     * Example: a success beep starts at t=0 and ends at t=d; isPlaying clears at d+3000, so a
     * duplicate scanned before then plays no error sound.
     */
    private void playBeep(boolean success) {
        if (isPlaying) {
            return;
        }
        isPlaying = true;

        if (success) {
            if (!successMp.isPlaying()) {
                successMp.start();
            }
        } else {
            if (!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    /**
     * Called from the detector thread; the flag is set immediately, while scheduling its reset is
     * handed to the UI thread.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;
        getActivity().runOnUiThread(scanDelayToggle);
    }

    /**
     * Example: with the stored list [X], scanning X plays the error sound and saves nothing;
     * scanning Y plays the success beep, saves [X, Y] and refreshes the counters.
     */
    private void handleScannedCode(String scannedCode) {
        Log.d(TAG, "handleScannedCode=" + scannedCode);

        // Get list of scanned packages ids
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();

        // Duplicates are detected by exact string equality against the stored list.
        if (!packageIds.contains(scannedCode)) {
            playBeep(true);
            packageIds.add(scannedCode);

            // The list from getDsaScannedLabels is changed locally, then written back so the
            // change is stored.
            appSettings.setDsaScannedLabels(packageIds);

            // Update scanned packages data
            updateScannedPackagesData();

        } else {
            playBeep(false);
        }
    }

    /**
     * Skips the refresh when detached, since it can be reached from the detector thread after the
     * fragment leaves.
     */
    private void updateScannedPackagesData() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(updateScannedPackagesDataRunnable);
    }

    @Override
    public void setShouldReset(boolean shouldReset) {
        this.shouldReset = shouldReset;
    }

    /**
     * A null or empty package list shows the unable-to-validate toast instead of opening the
     * result fragment.
     */
    private void showResultsView(List<DispatchFedExPackagesItem> packages, DispatchDsaPackagesStatisticsModel statistics) {
        if (packages != null && packages.size() > 0) {
            PhoneFedExPickupDispatchResultFragment fragment = new PhoneFedExPickupDispatchResultFragment();
            fragment.setPackages(packages);
            fragment.setStatistics(statistics);
            fragment.setMainView(PhoneDsaPickupScannerFragment.this);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneFedExPickupDispatchResultFragment.TAG, true, TAG);

        } else {
            showToast(getString(R.string.error_message_unable_to_validate));
        }
    }

    /**
     * Posts the selection runnable to the UI thread, skipping it when the fragment is detached.
     */
    private void showDispatchSelectionDialog() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(showDispatchSelectionDialogRunnable);
    }

    /**
     * Collects the request fields: stored label ids, location, device time and username, then
     * sends them with the progress indicator showing.
     */
    private void dispatchPackages() {
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();

        // Copied before sending because the stored list can still grow from scans while the
        // request is pending.
        dispatchedPackageIds = new ArrayList<String>(packageIds);

        showProgress(getString(R.string.label_loader_dispatch_packages));

        // Coordinates default to the string "0" when no current location is known.
        String latitude = "0";
        String longitude = "0";

        // Try to get current location
        AppData appData = AppData.getInstance();
        Location currentLocation = appData.getCurrentLocation();
        if (currentLocation != null) {
            latitude = Double.toString(currentLocation.getLatitude());
            longitude = Double.toString(currentLocation.getLongitude());
        }

        // Current time
        String device_time = DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext()), "yyyy-MM-dd HH:mm:ss");

        // Username
        String user_name = "";
        UserData userData = appData.getUserData();
        if (userData != null) {
            user_name = userData.username;
        }

        // The response is handled by dispatchFedExPackagesCb, which hides the progress indicator.
        api.dispatchDsaPackages(packageIds, latitude, longitude, "SKIP_RFID_TAG", "", device_time, user_name, dispatchFedExPackagesCb);
    }

    /**
     * Classifies by length only: any non-null id whose length equals LENGTH_BARCODE_FEDEX counts,
     * whatever its characters.
     */
    private int countFedExLabels() {
        // FedEx labels
        int fedexLabels = 0;
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();
        for (String packageId : packageIds) {
            if (packageId != null && packageId.length() == PackageDataUtil.LENGTH_BARCODE_FEDEX) {
                fedexLabels++;
            }
        }
        return fedexLabels;
    }

    /**
     * Same length-only rule as countFedExLabels, using LENGTH_BARCODE_DHL.
     */
    private int countDhlLabels() {
        // DHL labels
        int dhlLabels = 0;
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();
        for (String packageId : packageIds) {
            if (packageId != null && packageId.length() == PackageDataUtil.LENGTH_BARCODE_DHL) {
                dhlLabels++;
            }
        }
        return dhlLabels;
    }

    /**
     * Same length-only rule, using LENGTH_BARCODE_BERGEN.
     */
    private int countBergenLabels() {
        // Bergen labels
        int bergenLabels = 0;
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();
        for (String packageId : packageIds) {
            if (packageId != null && packageId.length() == PackageDataUtil.LENGTH_BARCODE_BERGEN) {
                bergenLabels++;
            }
        }
        return bergenLabels;
    }

    /**
     * Counts ids whose length matches none of the three carrier lengths; null ids are counted by
     * no counter.
     */
    private int countOtherLabels() {
        // Other labels
        int otherLabels = 0;
        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        List<String> packageIds = appSettings.getDsaScannedLabels();
        for (String packageId : packageIds) {
            if (packageId != null && packageId.length() != PackageDataUtil.LENGTH_BARCODE_BERGEN && packageId.length() != PackageDataUtil.LENGTH_BARCODE_DHL && packageId.length() != PackageDataUtil.LENGTH_BARCODE_FEDEX) {
                otherLabels++;
            }
        }
        return otherLabels;
    }
}
