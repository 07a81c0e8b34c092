/*
 * Runs a two-step express pickup on a tablet. The camera feed goes through a barcode detector, and
 * the first code read is checked with the server as a tracking ID. The next code is handed, with
 * the package ID that check returned, to ExpressPickupSyncManager. Detections flow processor →
 * delayScan → handleScannedCode, which picks the step from isTrackingScanned; the tracking-check
 * callback fills the labels and sets that flag, and the sync-ok callback clears it. The bottom
 * button either assigns the returned load list ID to the driver's vehicle or leaves for another
 * tab, and camera and detector are rebuilt on every resume and released on stop.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.ExpressPickupResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ExpressPickupSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IExpressPickupSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneExpressPickupScanFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.ITabbedTabletView;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;

import java.io.IOException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Overrides setVehicle_load_list_id, showMessage and the two sync result methods from the two
 * implemented interfaces, so the host and the sync manager can push data and results into this
 * screen.
 */
public class TabletExpressPickupFragment extends BaseFragment implements IPhoneExpressPickupScanFragmentCallback,
        IExpressPickupSyncManagerCallback {

    public static final String TAG = TabletExpressPickupFragment.class.getSimpleName();

    private AppData appData;

    private SurfaceView svCameraView;
    /**
     * Null until initCameraModules and again after deinitCameraModules; it must exist before the
     * surface callback can fire, because surfaceCreated starts it.
     */
    private CameraSource cameraSource = null;
    private BarcodeDetector barcodeDetector;
    /**
     * Screen size in pixels, read once in onCreate and requested as the camera preview size.
     */
    private int width;
    private int height;
    private boolean isSurfaceCreated;

    private TextView tvVehicleIdValue;
    private TextView tvZoneIdValue;
    private TextView tvLoadListIdValue;
    private TextView tvSortOrderLabel;
    private TextView tvSortOrderValue;
    private TextView tvScanLabel;
    private Button btnAssignLoad;

    /**
     * Selects the step in handleScannedCode: false means the next code is a tracking ID, true
     * means it is the sprinttag for packageId. Set by a successful tracking check and cleared by
     * onExpressPickupSyncOk.
     */
    private boolean isTrackingScanned;

    /**
     * Package ID from the tracking check, kept as a decimal string and passed to the sync manager
     * together with the sprinttag.
     */
    private String packageId;
    /**
     * Load list ID waiting to be assigned; set by the host through setVehicle_load_list_id or by
     * the tracking check, and cleared once the assign call succeeds.
     */
    private String vehicle_load_list_id;

    /**
     * True during the debounce window opened by delayScan; detections arriving meanwhile are
     * dropped.
     */
    private boolean disableScan;

    /**
     * Keeps a second sprinttag sync from starting while one runs; both sync callbacks clear it
     * before their pause check, so a result arriving in the background still unblocks scanning.
     */
    private volatile boolean isSyncPending;

    private MediaPlayer successMp;
    private MediaPlayer errorMp;

    private LinearLayout llExpressPickupScanPanel;

    /**
     * Beep lock: taken by each played beep and released 3000 ms after the player completes, so
     * detections close together don't stack sounds.
     */
    private boolean isPlaying;

    public static final int REQUEST_PERMISSION_CAMERA = 2001;

    @Override
    public SpannableString getTitleWithCustomFont(String str) {
        return super.getTitleWithCustomFont(str);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppData is a shared singleton whose vehicle and load list IDs decide the button text and
        // where the button leads.
        appData = AppData.getInstance();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // Both players share one completion listener that releases the beep lock after a delay;
        // they are released in onDestroy.
        successMp = MediaPlayer.create (getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);
        errorMp = MediaPlayer.create (getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // Each new fragment instance starts at the tracking-ID step with no package.
        isTrackingScanned = false;
        packageId = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_express_pickup, null);

        llExpressPickupScanPanel = (LinearLayout)v.findViewById(R.id.llExpressPickupScanPanel);
        // Stays hidden until a tracking ID is accepted; renderHintsRunnable toggles it.
        llExpressPickupScanPanel.setVisibility(View.INVISIBLE);

        TextView tvVehicleIdLabel = (TextView)v.findViewById(R.id.tvVehicleIdLabel);
        tvVehicleIdValue = (TextView)v.findViewById(R.id.tvVehicleIdValue);

        TextView tvZoneIdLabel = (TextView)v.findViewById(R.id.tvZoneIdLabel);
        tvZoneIdValue = (TextView)v.findViewById(R.id.tvZoneIdValue);

        TextView tvLoadListIdLabel = (TextView)v.findViewById(R.id.tvLoadListIdLabel);
        tvLoadListIdValue = (TextView)v.findViewById(R.id.tvLoadListIdValue);

        tvSortOrderLabel = (TextView)v.findViewById(R.id.tvSortOrderLabel);
        tvSortOrderValue = (TextView)v.findViewById(R.id.tvSortOrderValue);

        tvScanLabel = (TextView)v.findViewById(R.id.tvScanLabel);

        svCameraView = (SurfaceView)v.findViewById(R.id.svCameraView);

        btnAssignLoad = (Button)v.findViewById(R.id.btnAssignLoad);

        // apply font
        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvVehicleIdLabel,
                        tvVehicleIdValue,
                        tvZoneIdLabel,
                        tvZoneIdValue,
                        tvLoadListIdLabel,
                        tvLoadListIdValue,
                        tvSortOrderLabel,
                        tvSortOrderValue,
                        tvScanLabel,
                },
                new TextView[] {
                        btnAssignLoad,
                },
                new TextView[] {
                }
        );

        // One button serves as both assign-load and exit; onPressBack chooses the action from the
        // current IDs, much as renderButton chooses the text.
        btnAssignLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressBack();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // apply title
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));

        // Rebuilds the camera and detector that onStop released; if the surface already exists,
        // the camera starts right away.
        initCameraModules();

        // Re-render so the hint and button match any state changed while the fragment was in the
        // background.
        renderHints();
        renderButton();
    }

    @Override
    public void onStop() {
        // Releases the camera before the superclass stops, so it is freed whenever the fragment
        // leaves the screen.
        deinitCameraModules();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        successMp.release();
        errorMp.release();
        super.onDestroy();
    }

    @Override
    public void setVehicle_load_list_id(String _vehicle_load_list_id) {
        // Only stores the ID; the button text changes at the next renderButton call, such as in
        // onResume or at a sprinttag scan.
        this.vehicle_load_list_id = _vehicle_load_list_id;
    }

    @Override
    public void showMessage(String message) {
        // While paused, progress messages from the sync manager are dropped.
        if (isPaused) return;

        showProgress(message);
    }

    @Override
    public void onExpressPickupSyncOk() {
        // Cleared before the pause check so a sync that finished in the background does not block
        // the next sprinttag scan.
        isSyncPending = false;
        if (isPaused) return;

        hideProgress();
        // Resetting the flag and packageId returns handleScannedCode to the tracking-ID step;
        // renderHints hides the panel and restores the tracking hint.
        isTrackingScanned = false;
        packageId = null;

        renderHints();

        showToast(getString(R.string.dialog_message_pickup_success));
    }

    @Override
    public void onExpressPickupSyncFailed(String error_message) {
        // The sprinttag step is kept, so the user can scan a sprinttag again for the same package.
        isSyncPending = false;
        if (isPaused) return;

        hideProgress();
        showToast(error_message);
    }

    /**
     * Called from onResume. The detector is built first because the camera source is built on top
     * of it, and the camera source is built before the surface callback is added, since
     * surfaceCreated calls startCamera, which uses cameraSource.
     */
    private void initCameraModules() {
        if (barcodeDetector == null) {
            // build barcode detector for all formats
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }

        if (cameraSource == null) {
            // build camera source
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true).build();
        }

        // setup surface holder callback
        SurfaceView svCameraView = this.svCameraView;
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // setup barcode reader
        barcodeDetector.setProcessor(processor);

        // Once the surface exists, surfaceCreated does not fire again for a reused view, so the
        // camera is started here. isSurfaceCreated is only ever set to true, so the holder's surface
        // is also checked to be valid before starting.
        if (isSurfaceCreated && this.svCameraView.getHolder().getSurface().isValid()) {
            // both surface and detector are created
            // we just need to start camera here
            startCamera();
        }
    }

    /**
     * Called from onStop. The surface callback is removed first so surfaceCreated cannot start a
     * camera source that is about to be nulled; nulling both objects makes the next
     * initCameraModules build fresh ones.
     */
    private void deinitCameraModules() {
        // release surface holder callback
        SurfaceView svCameraView = this.svCameraView;
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }

        // release camera
        if (cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        // release detector
        barcodeDetector.setProcessor(null);
        barcodeDetector.release();
        barcodeDetector = null;
    }

    /**
     * surfaceCreated records that the preview surface exists and starts the camera; size changes
     * and destruction are ignored here, and the camera is stopped only in deinitCameraModules.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            isSurfaceCreated = true;
            TabletExpressPickupFragment.this.startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {}
    };

    private Runnable mediaToggle = new Runnable () {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener () {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The lock stays set for 3000 ms after a sound ends; for example, a 300 ms beep
            // started at t=0 allows the next beep from about t=3300 ms.
            handler.postDelayed (mediaToggle, 3000);
        }
    };

    /**
     * Starts the preview only when camera permission is already granted, otherwise returns
     * silently without requesting it. Start errors are only logged, leaving the screen without a
     * preview.
     */
    private void startCamera() {

        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            cameraSource.start(svCameraView.getHolder());

        } catch (IOException error) {
            Log.d(TAG, error.getMessage());
        } catch (RuntimeException error) {
            Log.d(TAG, error.getMessage());
        }
    }

    /**
     * Returns without sound while the lock is set. The lock is taken even when the chosen player
     * is already playing; that player's completion releases it.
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
     * Runs on the UI thread: after a tracking ID is accepted it shows the package panel and asks
     * for the sprinttag, otherwise it hides the panel and asks for a tracking ID.
     */
    private Runnable renderHintsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isTrackingScanned) {
                llExpressPickupScanPanel.setVisibility(View.VISIBLE);
                tvScanLabel.setText(R.string.label_express_pickup_scan_sprinttag);
            } else {
                llExpressPickupScanPanel.setVisibility(View.INVISIBLE);
                tvScanLabel.setText(R.string.label_express_pickup_scan_tracking_id);
            }
        }
    };

    /**
     * Called from network callbacks and scan handling, so the view work is posted to the UI
     * thread; it returns when detached because getActivity is then null.
     */
    private void renderHints() {
        if (!isAdded()) return;

        getActivity().runOnUiThread(renderHintsRunnable);
    }

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();

            if (barcodes.size() != 0) {

                // checking if scanning is disabled
                if (disableScan) {
                    return;
                }

                // delay scan after successful scan
                delayScan();

                // When one frame holds several codes, only the item at index 0 of the SparseArray
                // is handled.
                String scannedCode = barcodes.valueAt(0).displayValue;
                handleScannedCode(scannedCode);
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

    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, 1500);
        }
    };

    /**
     * Opens a 1500 ms debounce window. The flag is set at once on the caller's thread, and
     * scheduling goes through the UI thread, where scanDelayToggle posts scanEnable on the shared
     * handler; a detection at t=0 blocks all detections until about t=1500 ms.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;

        getActivity().runOnUiThread(scanDelayToggle);
    }

    /**
     * Lets renderButton run on the UI thread when triggered from callbacks or scan handling.
     */
    private Runnable vehicleLoadListRenderer = new Runnable() {
        @Override
        public void run() {
            renderButton();
        }
    };

    /**
     * Offers assignment only when a vehicle ID above 0 is set, appData has no load list (null or
     * 0) and a non-empty ID is pending. For example, vehicle 12, appData load list 0 and pending
     * "345" give the assign text followed by 345; any other case shows exit.
     */
    private void renderButton() {
        if (appData.getVehicle_id() != null && appData.getVehicle_id() > 0 &&
                (appData.getVehicle_load_list_id() == null || appData.getVehicle_load_list_id() == 0) &&
                (vehicle_load_list_id != null && vehicle_load_list_id.length() > 0)) {
            btnAssignLoad.setText(getString(R.string.button_assign_load) + " " + this.vehicle_load_list_id);
            btnAssignLoad.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_button_pickup));
        } else {
            btnAssignLoad.setText(getString(R.string.button_all_caps_exit));
            btnAssignLoad.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bg_button_assign_load));
        }
    }

    /**
     * With a load list already in appData it opens the sprint list tab; with a pending ID and a
     * vehicle it calls assignLoadList, or alerts when the ID is empty; with no vehicle or no
     * pending ID it goes to the dashboard. Here the vehicle ID is only checked for null.
     */
    private void onPressBack() {
        if (appData.getVehicle_load_list_id() != null &&
                appData.getVehicle_load_list_id() != 0) {
            // vehicle_load_list_id already assigned to appData
            ((ITabbedTabletView)getActivity()).switchToTab(MainMenuTabTablet.SPRINT_LIST);
        } else if (vehicle_load_list_id != null) {

            // vehicle_load_list_id is set
            if (appData.getVehicle_id() != null) {
                if (vehicle_load_list_id.length() > 0) {
                    // assign vehicle_load_list_id
                    showProgress(getString(R.string.label_loader_assigning_load));

                    SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
                    // Vehicle and driver IDs are sent as decimal strings; the result arrives in
                    // assignLoadListResponseCallback.
                    api.assignLoadList(
                            Long.toString(appData.getVehicle_id()),
                            Long.toString(appData.getUserData().driver_id),
                            vehicle_load_list_id,
                            assignLoadListResponseCallback
                    );
                } else {
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_load_list_id_empty),
                            getString(R.string.button_ok),
                            null
                    );
                }
            } else {
                // user didn't assign a vehicle
                // redirect to Dashboard
                ((ITabbedTabletView)getActivity()).switchToTab(MainMenuTabTablet.DASHBOARD);
            }
        } else {
            // no vehicle_load_list_id set
            ((ITabbedTabletView)getActivity()).switchToTab(MainMenuTabTablet.DASHBOARD);
        }
    }

    private Callback<AssignLoadListResponse> assignLoadListResponseCallback = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
            // While detached the response is dropped completely, including hideProgress. While
            // paused, error dialogs are skipped.

            // check if fragment still attached
            if (!isAdded()) return;

            // dispatch hide loader message
            hideProgress();

            AssignLoadListResponse data = response.body();
            if (data != null) {
                // The result is compared with ResultType.SUCCESS ignoring case; any other value is
                // shown as a server error carrying error_message.
                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // display success
                    showToast(String.format(getString(R.string.dialog_message_assign_success), vehicle_load_list_id));

                    // setup appData and stored state
                    appData.setVehicle_load_list_id(Long.parseLong(vehicle_load_list_id));
                    // The ID is stored both in AppData and in saved app state, so later
                    // renderButton and onPressBack treat the load list as assigned.
                    AppStateUtils.setVehicle_load_list_id(getContext(), Long.parseLong(vehicle_load_list_id));

                    // Clearing the pending ID makes renderButton fall back to exit, and the next
                    // press opens the sprint list.
                    vehicle_load_list_id = null;

                    // dispatch renderer
                    getActivity().runOnUiThread(vehicleLoadListRenderer);
                } else if (!isPaused) {
                    // display error message and stay
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            data.error_message,
                            getString(R.string.button_ok),
                            null
                    );
                }
            } else if (!isPaused) {

                // display error message and stay
                DialogUtils.displayAlert(getActivity(),
                        getString(R.string.dialog_title_error),
                        getString(R.string.error_message_default),
                        getString(R.string.button_ok),
                        null
                );
            }
        }

        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            // The pause check comes before hideProgress here, so a failure while paused also
            // leaves the progress message in place.
            if (isPaused) return;

            // check if fragment still attached
            if (!isAdded()) return;

            // dispatch hide loader message
            hideProgress();

            // display error message and stay
            String message = getString(R.string.error_message_default);

            // An unknown host gets the connection message; every other failure gets the default
            // one.
            if (t instanceof UnknownHostException) {
                message = getString(R.string.error_message_connection_default);
            }

            DialogUtils.displayAlert(getActivity(),
                    getString(R.string.dialog_title_error),
                    message,
                    getString(R.string.button_ok),
                    null
            );
        }
    };

    /**
     * Step one sends the code as a tracking ID and waits for expressPickupResponseCallback. Step
     * two hands packageId, the pending load list ID and the code to a new ExpressPickupSyncManager
     * with this fragment as its callback. An empty code gives a toast and the error beep in either
     * step.
     */
    private void handleScannedCode(String scannedCode) {
        if (!isAdded()) return;

        Log.d(TAG, "scannedCode=" + scannedCode);

        // preparing api wrapper
        SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
        if (!isTrackingScanned) {
            // this is tracking scan, we need to scan the item with tracking label first

            if (scannedCode.length() > 0) {
                playBeep(true);
                // display loader message
                showProgress(getString(R.string.label_loader_checking_tracking_id));

                api.expressPickupTrackingId(scannedCode, "", "", expressPickupResponseCallback);
            } else {
                showToast(getString(R.string.error_message_tracking_label_empty));
                playBeep(false);
            }
        } else {
            // this is sprinttag scan
            if (isSyncPending) return;
            if (scannedCode.length() > 0) {
                playBeep(true);
                // The button is refreshed before syncing, so a load list ID from the tracking
                // check is offered for assignment.
                getActivity().runOnUiThread(vehicleLoadListRenderer);
                ExpressPickupSyncManager expressPickupSyncManager;
                // A missing or empty load list ID is passed as null; otherwise it is parsed, e.g.
                // "345" becomes 345.
                expressPickupSyncManager = new ExpressPickupSyncManager(
                        getContext(),
                        vehicle_load_list_id != null && vehicle_load_list_id.length() > 0 ? Long.parseLong(vehicle_load_list_id) : null,
                        packageId,
                        scannedCode,
                        this
                );
                // Set before start so detections handled meanwhile hit the pending check above and
                // are dropped without a beep.
                isSyncPending = true;
                expressPickupSyncManager.start();
            } else {
                showToast(getString(R.string.error_message_sprinttag_empty));
                playBeep(false);
            }
        }
    }

    /**
     * Created when the fragment object is constructed, so it posts to that thread's looper; the
     * debounce and beep-lock runnables run there.
     */
    private Handler handler = new Handler();

    /**
     * On success the screen switches to the sprinttag step; any other result or failure keeps the
     * tracking step, so the next scan is again treated as a tracking ID.
     */
    private Callback<ExpressPickupResponse> expressPickupResponseCallback = new Callback<ExpressPickupResponse>() {
        @Override
        public void onResponse(Call<ExpressPickupResponse> call, Response<ExpressPickupResponse> response) {
            if (isPaused) return;

            // check if attached
            if (!isAdded()) return;

            // clear loader message
            hideProgress();

            ExpressPickupResponse data = response.body();
            if (data != null) {

                if (data.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // setup data
                    Log.d(TAG, "expressPickupResponseCallback package_id=" + data.package_id + ", sort_order=" + data.sort_order);

                    // The numeric package_id is kept as a decimal string for the sync manager.
                    packageId = Long.toString(data.package_id);
                    // All four labels are reset first, so a field missing from this response
                    // doesn't keep the previous package's value.
                    tvVehicleIdValue.setText(getString(R.string.default_string));
                    tvZoneIdValue.setText(getString(R.string.default_string));
                    tvLoadListIdValue.setText(getString(R.string.default_string));
                    tvSortOrderValue.setText(getString(R.string.default_string));

                    String vehicleId = data.vehicle_id;
                    if (vehicleId != null && vehicleId.length() > 0) {
                        tvVehicleIdValue.setText(vehicleId);
                    }

                    Integer zoneId = data.zone_number;
                    if (zoneId != null) {
                        tvZoneIdValue.setText(Integer.toString(zoneId));
                    }

                    // The pending load list ID is replaced by the response value, even when that
                    // value is null or empty.
                    vehicle_load_list_id = data.vehicle_load_list_id;
                    String loadListId = vehicle_load_list_id;
                    if (loadListId != null && loadListId.length() > 0) {
                        tvLoadListIdValue.setText(loadListId);
                    }

                    String sortOrder = data.sort_order;
                    if (sortOrder != null && sortOrder.length() > 0) {
                        tvSortOrderValue.setText(sortOrder);
                    }

                    // set flag that tracking id of the package already scanned and loaded
                    isTrackingScanned = true;
                    // render views
                    renderHints();

                    AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                    // With this setting on, the sprinttag step runs at once with the literal
                    // SKIP_RFID_TAG as its code, because isTrackingScanned is already true.
                    if (appSettings.shouldSkipRfidTag()) {
                        // simulate passive RFID tag scanner
                        handleScannedCode("SKIP_RFID_TAG");
                    }
                } else {
                    showToast(data.error_message);
                }

            } else {
                // show error and stay
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<ExpressPickupResponse> call, Throwable t) {
            if (isPaused) return;

            // check if attached
            if (!isAdded()) return;

            // clear loader message
            hideProgress();

            // handle failure and display error message
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }

        }
    };
}
