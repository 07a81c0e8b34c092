/*
 * Runs a two-step pickup scan: the camera feeds barcodes to a detector, and the first code read is
 * sent to the API as a tracking id along with the current location. A successful lookup fills the
 * vehicle, zone, load list and sort order fields and switches the fragment so that the next code
 * is treated as a sprinttag. That second scan starts an ExpressPickupSyncManager, whose callbacks
 * on this fragment report the outcome and reset it to the first step. The camera source and
 * detector are built in onResume and torn down in onStop. Shared flags throttle scans to one per
 * delay window and sounds to one per beep plus three seconds.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.ExpressPickupResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ExpressPickupSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IExpressPickupSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneExpressPickupScanFragmentCallback;

import java.io.IOException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the sync manager callback so that the manager started from the second scan reports
 * its progress and result back to this fragment.
 */
public class PhoneExpressPickupScanFragment extends BaseFragment implements IExpressPickupSyncManagerCallback {
    public static final String TAG = PhoneExpressPickupFragment.class.getSimpleName();
    private AppData appData;
    private LinearLayout llExpressPickupScanPanel;
    private TextView tvVehicleIdValue;
    private TextView tvZoneIdValue;
    private TextView tvLoadListIdValue;
    private TextView tvSortOrderLabel;
    private TextView tvSortOrderValue;
    private TextView tvScanLabel;
    private SurfaceView svCameraView;
    private IPhoneExpressPickupScanFragmentCallback callback;
    /**
     * Holds the torch state the fragment believes it set; it only flips after setTorchMode returns
     * without throwing.
     */
    private boolean torch;
    /**
     * Created when the fragment is constructed, so delayed runnables posted through it run on that
     * thread's looper.
     */
    private Handler handler = new Handler();
    private SprintDriveAPIWrapper api;
    /**
     * Set and cleared by the surface callback; initCameraModules reads it because a surface that
     * outlived onStop will not fire surfaceCreated again.
     */
    private boolean isSurfaceCreated;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Covers the case where the surface appears only after initCameraModules has
            // registered this callback.
            isSurfaceCreated = true;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes here; the camera itself is stopped and released in
            // deinitCameraModules.
            isSurfaceCreated = false;
        }
    };
    /**
     * Gate shared by both sounds: playBeep sets it, and mediaToggle clears it 3000 ms after either
     * player finishes, so calls made in between are skipped without sound.
     */
    private boolean isPlaying;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The gate reopens 3000 ms after completion, not after the start, so a one-second beep
            // blocks further sounds for about four seconds.
            handler.postDelayed(mediaToggle, 3000L);
        }
    };
    private int width;
    private int height;
    /**
     * Handles the tracking id lookup started by the first scan, which is the first step of the
     * flow.
     */
    private Callback<ExpressPickupResponse> expressPickupResponseCallback = new Callback<ExpressPickupResponse>() {
        @Override
        public void onResponse(Call<ExpressPickupResponse> call, Response<ExpressPickupResponse> response) {
            // Called before the pause check so the loader shown by the scan never stays up, even
            // when the result itself is dropped.
            hideProgress();

            if (isPaused) {
                return;
            }
            // Skips the update when the fragment is detached, since getString and the views below
            // need an attached fragment.
            if (!isAdded()) {
                return;
            }

            ExpressPickupResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    Log.d(TAG, "expressPickupResponseCallback package_id=" + body.package_id + ", sort_order=" + body.sort_order);

                    // Kept as a string because it is later passed to ExpressPickupSyncManager
                    // together with the sprinttag.
                    packageId = Long.toString(body.package_id);

                    // Each field is reset to the default first, so a field missing from this
                    // response does not keep the value from the previous package.
                    tvVehicleIdValue.setText(getString(R.string.default_string));
                    tvZoneIdValue.setText(getString(R.string.default_string));
                    tvLoadListIdValue.setText(getString(R.string.default_string));
                    tvSortOrderValue.setText(getString(R.string.default_string));

                    String vehicle_id = body.vehicle_id;
                    if (vehicle_id != null && vehicle_id.length() > 0) {
                        tvVehicleIdValue.setText(vehicle_id);
                    }

                    Integer zone_number = body.zone_number;
                    if (zone_number != null) {
                        tvZoneIdValue.setText(Integer.toString(zone_number));
                    }

                    // Stored in a field rather than a local because the second scan parses it with
                    // Long.parseLong and hands it to the parent callback.
                    vehicle_load_list_id = body.vehicle_load_list_id;
                    if (vehicle_load_list_id != null && vehicle_load_list_id.length() > 0) {
                        tvLoadListIdValue.setText(vehicle_load_list_id);
                    }

                    String sortOrder = body.sort_order;
                    if (sortOrder != null && sortOrder.length() > 0) {
                        tvSortOrderValue.setText(sortOrder);
                    }

                    // From here on, the processor treats the next barcode as a sprinttag rather
                    // than a tracking id.
                    isTrackingScanned = true;

                    renderHints();
                }
                else {
                    // A rejected tracking id leaves isTrackingScanned false, so the user simply
                    // scans another tracking label.
                    showToast(body.error_message);
                }
            }
            else {
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<ExpressPickupResponse> call, Throwable t) {
            hideProgress();

            if (isPaused) {
                return;
            }

            // An UnknownHostException is raised when the host name cannot be resolved, which
            // usually means there is no network, so the connection message is shown instead of the
            // generic one.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            }
            else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };
    private boolean isTrackingScanned;
    private String vehicle_load_list_id;
    private String packageId;
    /**
     * Set by delayScan and cleared by scanEnable; while it is true, detections are ignored.
     */
    private boolean disableScan;
    /**
     * Receives every detection batch from the barcode detector and routes it by isTrackingScanned
     * to either the tracking lookup or the sync start. UI work goes through runOnUiThread.
     */
    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() == 0) {
                return;
            }

            // Checked after the empty-batch test so that frames without barcodes never start the
            // delay window.
            if (disableScan) {
                return;
            }

            // Locks scanning before any work is done, so the repeated frames of the same label
            // that follow are dropped instead of sending duplicate requests.
            delayScan();

            // Only the first barcode of the batch is used; any others in the same frame are
            // ignored.
            String scannedCode = barcodes.valueAt(0).displayValue;
            Log.d(TAG, "scannedCode=" + scannedCode);

            if (!isTrackingScanned) {
                //Check if the scanned value is empty

                if (scannedCode.length() > 0) {
                    // Keeps only ASCII letters and digits, so for example "AB-12 34" is sent as
                    // "AB1234".
                    scannedCode = scannedCode.replaceAll("[^a-zA-Z0-9]", "");

                    playBeep(true);

                    showProgress(getString(R.string.label_loader_checking_tracking_id));

                    // If the location is unknown, the string "0" is sent for both coordinates.
                    String lat = "0";
                    String lng = "0";

                    Location location = appData.getCurrentLocation();
                    if (location != null) {
                        lat = Double.toString(location.getLatitude());
                        lng = Double.toString(location.getLongitude());
                    }

                    api.expressPickupTrackingId(
                            scannedCode,
                            lat,
                            lng,
                            expressPickupResponseCallback);
                }
                else {
                    //empty
                    //Add no tracking id error sound
                    showToast(getString(R.string.error_message_tracking_label_empty));
                    playBeep(false);
                }
            }
            else {
                if (scannedCode.length() > 0) {
                    //Declare express pickup sync manager here and start the call
                    playBeep(true);

                    // The callback is null until setCallback is called, and in that case the load
                    // list id is not passed up.
                    if (callback != null) {
                        callback.setVehicle_load_list_id(vehicle_load_list_id);
                    }

                    // A null load list id is passed as a null Long; a value that is not numeric
                    // makes Long.parseLong throw a NumberFormatException at this point.
                    ExpressPickupSyncManager expressPickupSyncManager = new ExpressPickupSyncManager(getContext(),
                            vehicle_load_list_id != null ? Long.parseLong(vehicle_load_list_id) : null,
                            packageId, scannedCode, PhoneExpressPickupScanFragment.this);
                    // The outcome arrives through onExpressPickupSyncOk, onExpressPickupSyncFailed
                    // and showMessage on this fragment.
                    expressPickupSyncManager.start();
                }
                else {
                    //empty
                    //Add no sprinttag error sound
                    showToast(getString(R.string.error_message_sprinttag_empty));
                    playBeep(false);
                }
            }
        }
    };
    /**
     * Shows the detail panel and the sprinttag hint in the second step, and hides the panel with
     * the tracking hint in the first.
     */
    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTrackingScanned) {
                llExpressPickupScanPanel.setVisibility(View.VISIBLE);
                tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
            }
            else {
                llExpressPickupScanPanel.setVisibility(View.INVISIBLE);
                tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
            }
        }
    };
    private Runnable scanEnable = new Runnable() {
        @Override
        public void run() {
            disableScan = false;
            Log.d(TAG, "delayScan false");
        }
    };
    /**
     * Run on the UI thread by delayScan; it schedules scanEnable through handler, so scanning
     * resumes 1500 ms after this runs.
     */
    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, 1500);
        }
    };

    public void setCallback(IPhoneExpressPickupScanFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both are singletons fetched through getInstance; api issues the tracking lookup.
        appData = AppData.getInstance();
        api = SprintDriveAPIWrapper.getInstance(getContext());

        // The full display size in pixels becomes the requested camera preview size in
        // initCameraModules.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        // Both players share one completion listener, so either sound reopens the isPlaying gate.
        successMp.setOnCompletionListener(onCompletionListener);
        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // Every new fragment instance starts at the tracking id step with no package.
        isTrackingScanned = false;
        packageId = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_express_pickup_scan, null);

        llExpressPickupScanPanel = (LinearLayout)v.findViewById(R.id.llExpressPickupScanPanel);
        // The panel stays hidden until a tracking id has been accepted; renderHints keeps it in
        // step afterwards.
        llExpressPickupScanPanel.setVisibility(View.INVISIBLE);

        TextView tvVehicleIdLabel = (TextView)v.findViewById(R.id.tvVehicleIdLabel);
        tvVehicleIdLabel.setTypeface(appData.getFontData().regular);

        tvVehicleIdValue = (TextView)v.findViewById(R.id.tvVehicleIdValue);
        tvVehicleIdValue.setTypeface(appData.getFontData().regular);

        TextView tvZoneIdLabel = (TextView)v.findViewById(R.id.tvZoneIdLabel);
        tvZoneIdLabel.setTypeface(appData.getFontData().regular);

        tvZoneIdValue = (TextView)v.findViewById(R.id.tvZoneIdValue);
        tvZoneIdValue.setTypeface(appData.getFontData().regular);

        TextView tvLoadListIdLabel = (TextView)v.findViewById(R.id.tvLoadListIdLabel);
        tvLoadListIdLabel.setTypeface(appData.getFontData().regular);

        tvLoadListIdValue = (TextView)v.findViewById(R.id.tvLoadListIdValue);
        tvLoadListIdValue.setTypeface(appData.getFontData().regular);

        tvSortOrderLabel = (TextView)v.findViewById(R.id.tvSortOrderLabel);
        tvSortOrderLabel.setTypeface(appData.getFontData().regular);

        tvSortOrderValue = (TextView)v.findViewById(R.id.tvSortOrderValue);
        tvSortOrderValue.setTypeface(appData.getFontData().regular);

        tvScanLabel = (TextView)v.findViewById(R.id.tvScanLabel);
        tvScanLabel.setTypeface(appData.getFontData().regular);

        svCameraView = (SurfaceView)v.findViewById(R.id.svCameraView);

        ImageView ivFlash = (ImageView)v.findViewById(R.id.ivFlash);
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The torch API exists only from API level 23, so on older devices a tap does
                // nothing.
                if (Build.VERSION.SDK_INT >= 23) {
                    CameraManager camManager = (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
                    String cameraId = null;
                    try {
                        // The first camera id in the list is used for the torch; if setTorchMode
                        // throws, torch keeps its old value.
                        cameraId = camManager.getCameraIdList()[0];
                        camManager.setTorchMode(cameraId, !torch);
                        torch = !torch;
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setTypeface(appData.getFontData().bold);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the screen is done through the activity's back handling, which runs
                // onStop and so releases the camera.
                getActivity().onBackPressed();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turned back on in onStop, so the drawer toggle is off only while this fragment is shown.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));

        // Rebuilds the camera each time because onStop releases the camera source and detector and
        // sets them to null.
        initCameraModules();

        // Restores the panel and hint for whichever step isTrackingScanned records.
        renderHints();
    }

    @Override
    public void onStop() {
        // The camera is released before the superclass stop runs, so it is free whenever the
        // fragment is not visible.
        deinitCameraModules();

        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Frees the two players created in onCreate; they are not recreated later, so they must
        // not be used after this point.
        if (successMp != null) {
            successMp.release();
        }
        if (errorMp != null) {
            errorMp.release();
        }

        super.onDestroy();
    }

    //Start private methods
    private void initCameraModules() {
        // The null checks make repeated calls reuse live objects; after deinitCameraModules, new
        // ones are built.
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        // Built after the detector because the camera source feeds frames into it.
        if (cameraSource == null) {
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setFocusMode("continuous-video")
                    .build();
        }

        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                // Registered on every resume and removed in deinitCameraModules, so the callback
                // is never attached twice.
                sh.addCallback(surfaceHolderCallback);
            }
        }

        if (barcodeDetector != null) {
            barcodeDetector.setProcessor(processor);
        }

        // Starts the camera here only when the surface already exists and is valid, since
        // surfaceCreated will not fire for it.
        if (isSurfaceCreated && svCameraView.getHolder().getSurface().isValid()) {
            startCamera();
        }
    }

    private void deinitCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }

        //CameraSource should be released when it is not needed.
        if (cameraSource != null) {
            // Stopped before release, then set to null so that the next initCameraModules builds a
            // fresh source.
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if (barcodeDetector != null) {
            // The processor is detached before release so that no further detections reach this
            // fragment.
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }

    private void startCamera() {
        try {
            // Without camera permission this returns quietly and the preview stays blank; no
            // permission request is made here.
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Errors from starting the camera are only logged, which leaves the screen without a
            // preview.
            cameraSource.start(svCameraView.getHolder());
        }
        catch (IOException ex) {
            Log.d(TAG, ex.getMessage());
        }
        catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private void playBeep(boolean success) {
        // Drops the sound entirely while the gate is closed; nothing is queued.
        if (isPlaying) {
            return;
        }

        isPlaying = true;

        if (success) {
            // Avoids restarting a player that is already running.
            if (!successMp.isPlaying()) {
                successMp.start();
            }
        }
        else {
            if (!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    private void renderHints() {
        // getActivity is null once the fragment is detached, so the UI update is skipped in that
        // case.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderHintsRunnable);
    }

    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;
        // Goes through the UI thread so that scanEnable is posted from there, 1500 ms after the
        // lock is set.
        getActivity().runOnUiThread(scanDelayToggle);
    }

    //IExpressPickupSyncManagerCallback overrides
    @Override
    public void onExpressPickupSyncOk() {
        // Here the progress is hidden only after the guards, so a result that arrives while paused
        // leaves the loader state unchanged.
        if (isPaused) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        hideProgress();

        // Returns to the tracking id step and clears the data from the finished pickup, so the
        // next scan starts a new lookup.
        isTrackingScanned = false;
        packageId = null;
        vehicle_load_list_id = null;

        renderHints();
        
        showToast(getString(R.string.dialog_message_pickup_success));
    }

    @Override
    public void onExpressPickupSyncFailed(String error_message) {
        if (isPaused) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        hideProgress();

        // The tracking data is kept, so after a failure the user can scan the sprinttag again
        // without repeating the lookup.
        showToastLong(error_message);
    }

    @Override
    public void showMessage(String message) {
        if (isPaused) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        // Progress text from the sync manager is shown as the loader message and is cleared by
        // hideProgress in the result callbacks.
        showProgress(message);
    }
    //IExpressPickupSyncManagerCallback overrides End
}
