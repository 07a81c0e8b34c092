/*
 * Runs a camera barcode-scanning screen for finishing a sprint. onResume builds a BarcodeDetector
 * and CameraSource, registers the surface callback, and starts the camera once the SurfaceView
 * surface exists; onPause only stops the camera, and onStop releases both. Each detection passes
 * through processor, which locks scanning for about 1.5 s and hands the first barcode's value to
 * handleScannedCode. That method checks it against the persisted scanned labels, speaks a result
 * through TextToSpeech, stores new codes, and refreshes the list adapter on the UI thread.
 * setPacks must supply the package list before onCreate, because the adapter, the shown address
 * and the arrival task all read it.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaFedExFinishSprintFragmentAdapter;

import java.io.IOException;
import java.util.List;

@SuppressWarnings("ALL")
public class PhoneDsaFinishSprintFragment extends BaseFragment {
    /**
     * Used as the log tag and as the back-stack name passed to openFragment when this screen opens
     * the labels or summary screens.
     */
    public static final String TAG = PhoneDsaFinishSprintFragment.class.getSimpleName();

    private NavigatorService navigatorService;

    private TextToSpeech textToSpeech;
    private TextView tvContactAddress;
    private SurfaceView svCameraView;
    private ListView listView;
    private ImageView ivFlash;
    private MediaPlayer successMp, errorMp;
    private ImageView ivZoom;

    /**
     * Guards startCamera so cameraSource.start runs once until pauseCamera or a failed start
     * clears the flag.
     */
    private boolean startedCamera;
    private CameraSource cameraSource;
    private BarcodeDetector barcodeDetector;
    /**
     * While true, receiveDetections drops every frame; delayScan sets it and scanEnable clears it
     * about 1500 ms later.
     */
    private boolean disableScan;

    private ImageView ivManualInput;

    /**
     * Index into three zoom levels (0, 1, 2); reset to 0 whenever a new CameraSource is built.
     */
    private int zoomIndex = 0;
    /**
     * Stays 99 until startCamera reads the real maximum from the started camera; zoom taps before
     * that use 99.
     */
    private int maxZoom = 99;
    private boolean torch;
    /**
     * Screen size in pixels from onCreate, requested as the camera preview size.
     */
    private int width, height;

    /**
     * Ties camera start to the surface: creation marks the surface ready and starts the camera,
     * destruction clears the flag so initCameraModules will wait for the next creation.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            android.util.Log.d(TAG, "surfaceCreated");
            isSurfaceCreated = true;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            android.util.Log.d(TAG, "surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            android.util.Log.d(TAG, "surfaceDestroyed");
            isSurfaceCreated = false;
        }
    };

    /**
     * Set through setPacks; the adapter, the contact address (first element) and SaveArrivedTask
     * all read it.
     */
    private List<PackageDataModel> packs;
    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };
    private boolean isPlaying;
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            // An empty frame does nothing; for a non-empty one only valueAt(0) is used and any
            // other barcodes in the same frame are dropped.
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            if (barcodes.size() != 0) {
                if (disableScan) {
                    return;
                }
                // Locks scanning before handling, so frames arriving while this code is processed
                // are ignored rather than handled twice.
                delayScan();
                final String scannedCode = barcodes.valueAt(0).displayValue;
                handleScannedCode(scannedCode);
            }
        }
    };
    private Runnable scanEnable = new Runnable() {
        @Override
        public void run() {
            disableScan = false;
            android.util.Log.d(TAG, "delayScan false");
        }
    };
    /**
     * Run on the UI thread by delayScan; it posts scanEnable 1500 ms later, so one barcode is
     * accepted about every 1.5 s.
     */
    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, 1500);
        }
    };
    private PhoneDsaFedExFinishSprintFragmentAdapter adapter;
    private boolean isSurfaceCreated;
    /**
     * Adapter index of the latest new scan, or -1 when the code is not in the list.
     */
    private int scannedPosition = -1;

    /**
     * ttsInitialized becomes true only on SUCCESS; until then the three speech methods stay
     * silent.
     */
    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                ttsInitialized = true;
            }
        }
    };
    private boolean ttsInitialized = false;
    /**
     * new Handler() binds to the Looper of the thread that constructs the fragment, and scanEnable
     * runs on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;

        // The adapter gets whatever packs holds now, so setPacks must be called before this point
        // for the list to start filled.
        this.adapter = new PhoneDsaFedExFinishSprintFragmentAdapter(getContext(), this.packs);
        // Engine initialisation is asynchronous and ends in onInitListener; the engine lives until
        // onDestroy shuts it down.
        this.textToSpeech = new TextToSpeech(getContext(), this.onInitListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_fedex_finish_sprint, null);

        tvContactAddress = (TextView) v.findViewById(R.id.tvContactAddress);
        TextView tvLabelsToScan = (TextView) v.findViewById(R.id.tvLabelsToScan);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        listView = (ListView) v.findViewById(R.id.listView);
        // Tapping any row, like tapping the details panel below, opens the scanned-labels screen
        // instead of acting on that row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showListDetails();
            }
        });
        listView.setAdapter(this.adapter);
        View rlScanDetailsPanel = v.findViewById(R.id.rlScanDetailsPanel);
        rlScanDetailsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListDetails();
            }
        });
        ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag flips and the icon is redrawn before the flash mode is sent, so the
                // icon follows the flag even if setFlashMode fails.
                torch = !torch;
                PhoneDsaFinishSprintFragment.this.renderTorch();
                if (torch) {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        });
        ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
        ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                zoomIndex++;
                // cycle through three zoom levels
                if (zoomIndex >= 3) {
                    zoomIndex = 0;
                }
                // getZoomvalue maps the level index onto the camera's range; before the camera
                // starts, maxZoom is still 99.
                int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
                Log.d(TAG, "zoomValue=" + zoomValue);
                cameraSource.setZoom(zoomValue);
            }
        });
        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressDone();
            }
        });

        // The three arrays group views by typeface: the two labels, the button, and none for the
        // third group.
        FontUtils.setTypeFaceForViews(new TextView[]{tvContactAddress, tvLabelsToScan}, new TextView[]{btnDone},new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The drawer indicator is hidden and finishingSprint is true from here until onStop
        // reverses both.
        this.setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints)));

        AppData.getInstance().setFinishingSprint(true);

        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Arrival is saved once per sprint: only after leaving the warehouse and only while the
        // saved flag is unset; the flag is set when SaveArrivedTask finishes.
        if (appSettings.hasLeftWarehouse()) {
            if (!DsaFedExFinishSprintData.hasSavedArrived(getContext())) {
                saveArrived();
            }
        }
        // Reuses the detector and camera kept through onPause; after onStop they are rebuilt,
        // which turns the torch off and resets zoom.
        this.initCameraModules();
        this.renderTorch();
        this.renderContactAddress();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // The camera is stopped before super.onPause, while the fragment's state is still intact.
        this.pauseCamera();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        this.setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        // Releasing here means the next onResume builds a new detector and camera source.
        this.deinitCameraModules();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Speech is stopped only when onInit reported success; the engine is always shut down.
        if (this.textToSpeech != null) {
            if (this.ttsInitialized) {
                this.textToSpeech.stop();
            }
            this.textToSpeech.shutdown();
            this.textToSpeech = null;
        }
        super.onDestroy();
    }

    public void setPacks(List<PackageDataModel> packs) {
        this.packs = packs;
    }

    /**
     * With packs null no task starts and the flag stays unset, so the next onResume tries again.
     */
    private void saveArrived() {
        if (this.packs != null) {
            SaveArrivedTask task = new SaveArrivedTask();
            task.execute();
        }
    }

    @SuppressLint("InlinedApi")
    private void initCameraModules() {
        // The detector is built at most once per start/stop cycle; deinitCameraModules nulls it.
        if (this.barcodeDetector == null) {
            this.barcodeDetector = new BarcodeDetector.Builder(super.getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }
        if (this.cameraSource == null) {
            // A new camera starts with the light off and no zoom.
            this.torch = false;
            this.zoomIndex = 0;
            this.cameraSource = new CameraSource.Builder(super.getActivity(), this.barcodeDetector)
                    .setRequestedPreviewSize(this.width, this.height)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    .build();
        }
        if (this.svCameraView != null) {
            SurfaceHolder sh = this.svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(this.surfaceHolderCallback);
            }
        }
        // The processor is attached on every resume because deinitCameraModules detaches it before
        // releasing the detector.
        this.barcodeDetector.setProcessor(this.processor);

        // If the surface already exists, surfaceCreated will not fire again, so the camera is
        // started here instead.
        if (this.isSurfaceCreated) {
            this.startCamera();
        }
    }

    /**
     * Only stops the preview; clearing startedCamera lets the next startCamera restart the same
     * source.
     */
    private void pauseCamera() {
        if (this.cameraSource != null) {
            this.startedCamera = false;
            this.cameraSource.stop();
        }
    }

    /**
     * The surface callback is removed first, so a later surfaceCreated cannot call startCamera
     * while cameraSource is null; the camera is released before the detector it feeds.
     */
    private void deinitCameraModules() {
        if (this.svCameraView != null) {
            SurfaceHolder sh = this.svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(this.surfaceHolderCallback);
            }
        }
        if (this.cameraSource != null) {
            this.cameraSource.release();
            this.cameraSource = null;
        }
        if (this.barcodeDetector != null) {
            this.barcodeDetector.setProcessor(null);
            this.barcodeDetector.release();
            this.barcodeDetector = null;
        }
    }

    /**
     * Sets the lock immediately, then runs scanDelayToggle on the UI thread, which schedules the
     * unlock.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        this.disableScan = true;
        super.getActivity().runOnUiThread(this.scanDelayToggle);
    }

    /**
     * Each result has its own phrase and rate (success 0.3, error 0.7, duplicate 1.0); stopping
     * current speech and QUEUE_FLUSH make the latest scan's phrase the one heard.
     */
    private void beepSuccess() {
        if (ttsInitialized) {
            if (this.textToSpeech != null) {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
                textToSpeech.setSpeechRate(0.3f);
                textToSpeech.speak(getString(R.string.scan_result_ok), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    private void beepError() {
        if (ttsInitialized) {
            if (this.textToSpeech != null) {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
                textToSpeech.setSpeechRate(0.7f);
                textToSpeech.speak(getString(R.string.scan_result_failed), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    private void beepDupe() {
        if (ttsInitialized) {
            if (this.textToSpeech != null) {
                if (textToSpeech.isSpeaking()) {
                    textToSpeech.stop();
                }
                textToSpeech.setSpeechRate(1f);
                textToSpeech.speak(getString(R.string.scan_result_duplicate), TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    private void startCamera() {
        if (!this.startedCamera) {
            // The flag is set before the permission check. With CAMERA not granted, later calls do
            // nothing until pauseCamera clears it. A failed start clears it.
            this.startedCamera = true;
            Log.d(TAG, "startCamera");
            try {
                if (ActivityCompat.checkSelfPermission(this.getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Needs the surface holder; the maximum zoom can be read only after the camera has
                // started.
                this.cameraSource.start(this.svCameraView.getHolder());
                this.maxZoom = this.cameraSource.getMaxZoom();
                Log.d(TAG, "maxZoom=" + maxZoom);
            } catch (IOException ex) {
                this.startedCamera = false;
                Log.d(TAG, "startCamera failed", ex);
            } catch (RuntimeException ex) {
                this.startedCamera = false;
                Log.d(TAG, "startCamera failed", ex);
            }
        }
    }

    /**
     * The outline bulb shows while the torch is on and the filled bulb while it is off; skipped
     * when the fragment is detached.
     */
    private void renderTorch() {
        if (!this.isAdded()) {
            return;
        }
        if (this.ivFlash != null) {
            if (this.torch) {
                this.ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
            } else {
                this.ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
            }
        }
    }

    /**
     * Shows only the first package's address, formatted with the default string resource; with
     * packs null or empty the text is left as it was.
     */
    private void renderContactAddress() {
        if (!this.isAdded()) {
            return;
        }
        if (this.packs != null && this.packs.size() > 0) {
            PackageDataModel pack = this.packs.get(0);
            String address = AddressDataUtil.getFormattedAddress(pack, super.getString(R.string.default_string));
            this.tvContactAddress.setText(address);
        }
    }

    /**
     * Null or empty values are ignored. A code already in the persisted list is spoken as a
     * duplicate, clears the highlight and scrolls to the top without being stored again. Otherwise
     * the label length only chooses success or error speech; the code is stored either way, then
     * highlighted in the list.
     */
    private void handleScannedCode(final String scannedCode) {
        if (!this.isAdded()) {
            return;
        }
        if (scannedCode == null) {
            return;
        }
        if (scannedCode.length() == 0) {
            return;
        }

        android.util.Log.d(TAG, "handleScannedCode=" + scannedCode);
        Context context = getContext();

        List<String> scannedCodes = DsaFedExFinishSprintData.getScannedLabels(context);
        // The duplicate check uses the persisted labels, not the adapter, so it also catches codes
        // scanned before this screen was opened.
        if (scannedCodes.contains(scannedCode)) {
            this.beepDupe();
            super.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setScannedPosition(-1);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                }
            });
            return;
        }

        boolean isValidLength = PackageDataUtil.isValidDsaLabelLength(scannedCode);
        if (isValidLength) {
            this.beepSuccess();
        } else {
            this.beepError();
        }

        DsaFedExFinishSprintData.addToScannedLabels(context, scannedCode);
        super.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // When the adapter does not know the code it reloads from packs before the lookup;
                // if indexOf still returns -1 the highlight is cleared and the list does not
                // scroll.
                if (!adapter.containsBarcode(scannedCode)) {
                    adapter.updateData(packs);
                }
                scannedPosition = adapter.indexOf(scannedCode);
                adapter.setScannedPosition(scannedPosition);
                adapter.notifyDataSetChanged();
                if (scannedPosition > -1) {
                    listView.smoothScrollToPosition(scannedPosition);
                    listView.setSelection(scannedPosition);
                }
            }
        });

    }

    private void onPressDone() {
        if (!this.isAdded()) {
            return;
        }

        this.showDeliverySummary();
    }

    private void showListDetails() {
        if (!this.isAdded()) {
            return;
        }

        // Cleared before the surface goes away, so on return initCameraModules waits for
        // surfaceCreated instead of starting on the old holder.
        this.isSurfaceCreated = false;

        PhoneDsaFinishScannedLabelsFragment fragment = new PhoneDsaFinishScannedLabelsFragment();
        // The new screen receives the adapter's barcodes at the moment of the tap.
        fragment.setBarcodes(this.adapter.getBarcodes());
        ((BaseSprintDriveActivity) super.getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaFinishScannedLabelsFragment.TAG, true, TAG);
    }

    private void showDeliverySummary() {
        if (!this.isAdded()) {
            return;
        }

        // Same reason as in showListDetails: camera start must wait for a new surfaceCreated after
        // returning.
        this.isSurfaceCreated = false;

        PhoneDsaFinishSprintSummaryFragment fragment = new PhoneDsaFinishSprintSummaryFragment();
        fragment.setBarcodes(this.adapter.getBarcodes());
        ((BaseSprintDriveActivity) super.getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintSummaryFragment.TAG, true, TAG);
    }

    /**
     * Saves arrival for each package off the UI thread, then sets the saved flag in onPostExecute,
     * which runs on the UI thread once every save has completed.
     */
    private class SaveArrivedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Context context = getContext();
            for (int i = 0; i < packs.size(); i++) {
                PackageDataModel pack = packs.get(i);
                PackageDataUtil.saveArrivedAtDestination(context, pack);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            DsaFedExFinishSprintData.setSavedArrived(getContext(), true);
        }
    }

}
