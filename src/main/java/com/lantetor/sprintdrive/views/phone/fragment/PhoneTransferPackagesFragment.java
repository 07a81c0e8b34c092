/*
 * Builds a list of packages to transfer by scanning their barcodes with the camera, then passes
 * that list to vehicle selection. onCreate records the display size, prepares a success and an
 * error sound, and gets the shared SprintListViewData. Each onResume shows a progress message
 * while that data refreshes and sets up the barcode detector, camera source and surface callback.
 * The detector's processor is called off the main thread: it ignores detections during a 1.5 s
 * window after each scan and matches the first barcode against the sprint's packages. A match not
 * already listed is copied into the adapter on the main thread. Next passes the adapter's packages
 * to PhoneTransferPackagesVehicleSelectionFragment, or shows a toast when none were scanned.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneTransferPackagesFragmentAdapter;

import java.io.IOException;
import java.util.List;

public class PhoneTransferPackagesFragment extends BaseFragment {
    public static final String TAG = PhoneTransferPackagesFragment.class.getSimpleName();

    private PhoneTransferPackagesFragmentAdapter adapter;

    private ListView listView;

    /**
     * True from the moment a sound starts until 3000 ms after a player completes; while set,
     * playBeep plays nothing.
     */
    private boolean isPlaying;
    /**
     * Set when the preview surface exists and cleared in deinitCameraModules; the camera is only
     * started while it is true.
     */
    private boolean isSurfaceCreated;

    /**
     * Display size in pixels, used as the camera source's requested preview size.
     */
    private int width, height;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;

    // Scanner view.
    private SurfaceView svCameraView;

    //scanner modules.
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;

    // scan anti flood without impacting responsiveness.
    private Handler handler = new Handler();
    /**
     * Set by delayScan and cleared about 1500 ms later by scanEnable; while true the processor
     * drops every detection.
     */
    private boolean disableScan;

    // holds the sprint list data
    private SprintListViewData sprintListViewData;

    public PhoneTransferPackagesFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        successMp = MediaPlayer.create(getActivity(), R.raw.beep);
        successMp.setOnCompletionListener(onCompletionListener);
        errorMp = MediaPlayer.create(getActivity(), R.raw.error);
        errorMp.setOnCompletionListener(onCompletionListener);

        // Shared package data for the sprint; handleScannedCode matches scanned codes against its
        // getPackages().
        sprintListViewData = SprintListViewData.getInstance(getContext());

        // Starts empty; scanned packages are added to it one at a time.
        adapter = new PhoneTransferPackagesFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages, null);

        TextView tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);

        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);

        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDriverIdInput();
            }
        });

        listView = (ListView)v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvScanLabel
                },
                new TextView[] {
                        btnNext
                },
                new TextView[] {}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppData.getInstance().setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(
                getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages))
        );

        // The sprint data is refreshed before the camera starts. The progress message stays up
        // until sprintListViewDataCallback fires.
        updateSprintListData();
        // Runs on every resume. The detector and camera are rebuilt only when deinitCameraModules
        // has nulled them or on first use.
        initCameraModules();
    }

    @Override
    public void onStop() {
        // Camera resources are not released here; that happens only when the surface is destroyed.
        AppData.getInstance().setFinishingSprint(false);

        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The sound players live until onDestroy, so they stay usable across stop and resume.
        successMp.release();
        errorMp.release();

        super.onDestroy();
    }

    private ISprintListViewDataCallback sprintListViewDataCallback = new ISprintListViewDataCallback() {
        @Override
        public void onUpdateData() {
            // The update can finish after the fragment has been detached, when its UI must not be
            // touched.
            if(!isAdded()) {
                return;
            }

            hideProgress();
        }
    };

    private void updateSprintListData() {
        int msgId = R.string.label_loader_updating_load_list;
        showProgress(getString(msgId));

        sprintListViewData.update(sprintListViewDataCallback);
    }

    /**
     * Held in a field so each scan reuses the same runnable instead of allocating one.
     */
    private Runnable updateScannedPackagesDataRunnable = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
        }
    };

    private void updateScannedPackagesData() {
        // getActivity() returns null once detached, so the UI thread cannot be reached then.
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(updateScannedPackagesDataRunnable);
    }

    private void showDriverIdInput() {
        List<PackageDataModel> packages = adapter.getPackages();

        // With no scanned packages the user gets a toast and stays here. Otherwise the next screen
        // receives the adapter's list; no driver ID is set here.
        if(packages.size() > 0) {
            PhoneTransferPackagesVehicleSelectionFragment f =
                    new PhoneTransferPackagesVehicleSelectionFragment();
            f.setPackages(packages);

            ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                    f,
                    R.id.mainContent,
                    PhoneTransferPackagesVehicleSelectionFragment.TAG
            );
        }
        else {
            showToast(getString(R.string.error_message_select_packages_to_transfer));
        }
    }

    // CAMERA MODULES BEGIN //////////////////////////////////////////////////////////////////////
    private void initCameraModules() {
        // The detector must exist first because the camera source is built around it and feeds it
        // frames.
        if(barcodeDetector == null) {
            barcodeDetector =
                    new BarcodeDetector.Builder(getActivity())
                            .setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }

        if(cameraSource == null) {
            // Autofocus is enabled and the display size is requested as the preview size.
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setAutoFocusEnabled(true).build();
        }

        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null) {
                // The callback tells this fragment when the surface is ready, changed or
                // destroyed.
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // Set on every init because deinitCameraModules detaches the processor before releasing
        // the detector.
        barcodeDetector.setProcessor(processor);

        // If the surface already exists, the camera starts now. Otherwise surfaceChanged starts it
        // once the surface arrives.
        if(isSurfaceCreated) {
            startCamera();
        }
    }

    /**
     * Tears down in reverse order: the surface callback first, then the camera, stopped before the
     * detector it feeds is released. Fields are nulled so the next initCameraModules rebuilds
     * everything.
     */
    private void deinitCameraModules() {
        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null) {
                sh.removeCallback(surfaceHolderCallback);
                isSurfaceCreated = false;
            }
        }

        if(cameraSource != null) {
            cameraSource.stop();
            cameraSource.release();
            cameraSource = null;
        }

        if(barcodeDetector != null) {
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }

    private SurfaceHolder.Callback surfaceHolderCallback =
            new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Only records readiness; starting waits for surfaceChanged, which follows
                    // with the surface's size.
                    isSurfaceCreated = true;
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if(isSurfaceCreated) {
                        startCamera();
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Losing the surface releases the camera and detector, not just the preview.
                    deinitCameraModules();
                }
            };

    private void startCamera() {
        try{
            // Without the CAMERA permission the method returns silently and the preview stays
            // blank; no permission request is made here.
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Start failures from either exception type are logged at debug level and the camera
            // stays off.
            cameraSource.start(svCameraView.getHolder());
        }
        catch(IOException ex) {
            Log.d(TAG, ex.getMessage());
        }
        catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Frames with no barcodes are ignored, so an empty view neither blocks scanning nor
            // plays a sound.
            if(barcodes.size() != 0) {
                if(disableScan) {
                    return;
                }

                // Debounces before handling, so detections from frames arriving during the next
                // ~1.5 s are dropped even if this code is not matched.
                delayScan();

                // Only the first barcode in the frame is used when several are detected.
                String scannedCode = barcodes.valueAt(0).displayValue;

                if(scannedCode.length() > 0) {
                    handleScannedCode(scannedCode);
                }
                else {
                    // An empty decoded value plays the error sound.
                    playBeep(false);
                }
            }
        }
    };

    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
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
            // Runs on the UI thread, so the 1500 ms re-enable is timed through the main handler. A
            // scan at t = 0 allows the next one at about t = 1.5 s.
            handler.postDelayed(scanEnable, 1500);
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener =
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Keeps sounds blocked for 3000 ms after a player completes: a 0.5 s beep
                    // started at t = 0 blocks further sounds until about t = 3.5 s.
                    handler.postDelayed(mediaToggle, 3000);
                }
            };

    private void playBeep(boolean success) {
        // Called for every handled scan, so rapid scans within the block window play no sound.
        if(isPlaying) {
            return;
        }

        isPlaying = true;

        if(success) {
            // The player-level check skips start() if that player is already playing.
            if(!successMp.isPlaying()) {
                successMp.start();
            }
        }
        else {
            if(!errorMp.isPlaying()) {
                errorMp.start();
            }
        }
    }

    private void delayScan() {
        // Called from the detector's thread; the flag is set here and the re-enable timer is
        // started on the UI thread.
        Log.d(TAG, "delayScan true");

        disableScan = true;
        getActivity().runOnUiThread(scanDelayToggle);
    }

    private void handleScannedCode(String scannedCode) {
        Log.d(TAG, "handleScannedCode=" + scannedCode);

        boolean found = false;

        // The loop stops at the first package whose check result is -1 or higher, so at most one
        // package is added per scan.
        List<PackageDataModel> packages = sprintListViewData.getPackages();

        for (PackageDataModel pack : packages) {
            // Any return of 0 or more counts as a match; below 0 means this package does not carry
            // the code.
            if(PackageDataUtil.checkScannedCode(getContext(), pack, scannedCode) > -1) {
                found = true;

                // A package already in the adapter is not added again but still counts as found,
                // so rescanning it plays the success sound.
                if(!adapter.contains(pack)) {
                    // The adapter gets a copy made with PackageDataModel's copy constructor rather
                    // than the object held by the shared sprint data.
                    final PackageDataModel copy   = new PackageDataModel(pack);
                    // The adapter is changed on the main thread through the handler, since this
                    // method runs on the detector's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.addPackage(copy);
                            updateScannedPackagesData();
                        }
                    });
                }

                break;
            }
        }

        // Success sound when any package matched, error sound when none did.
        playBeep(found);
    }
    // CAMERA MODULES END ////////////////////////////////////////////////////////////////////////
}
