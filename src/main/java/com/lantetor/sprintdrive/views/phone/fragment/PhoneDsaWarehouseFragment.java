/*
 * Scans warehouse pickup barcodes with the camera, records each new code, speaks the result and
 * keeps a list of scanned labels with the latest one highlighted. onResume builds the barcode
 * detector and camera source and starts the camera once the preview surface exists, onPause only
 * stops the camera, and onStop releases the camera and detector. Detections reach processor, which
 * throttles scanning through disableScan and passes the first barcode to handleScannedCode. That
 * method normalises the code, checks it against the codes stored by DsaWarehousePickupData, stores
 * new ones and updates the adapter on the UI thread. Tapping the label, panel or list opens a
 * barcode list, and Done opens a pickup summary; both receive the adapter's barcodes.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaPlayer;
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
import com.lantetor.sprintdrive.models.DsaWarehousePickupData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaWarehouseFragmentAdapter;

import java.io.IOException;
import java.util.List;

public class PhoneDsaWarehouseFragment extends BaseFragment {

    public final static String TAG = PhoneDsaWarehouseFragment.class.getSimpleName();

    private NavigatorService navigatorService;
    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    /**
     * Screen size in pixels, read in onCreate and requested as the camera preview size.
     */
    private int width;
    private int height;
    private SurfaceView svCameraView;
    private View rlScanDetailsPanel;
    private ImageView ivFlash;
    private boolean isSurfaceCreated;
    private ImageView ivZoom;
    private ListView listView;
    private PhoneDsaWarehouseFragmentAdapter adapter;

    private boolean torch;
    /**
     * Set by delayScan when a barcode is handled and cleared by scanEnable about 1.5 s later, so
     * one label held in view is not handled on every frame.
     */
    private boolean disableScan;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    private boolean isPlaying;
    private boolean startedCamera;
    private TextToSpeech textToSpeech;
    private List<PackageDataModel> packs;
    /**
     * Cycles 0, 1, 2 on each zoom tap and is combined with maxZoom by CameraUtils.getZoomvalue.
     * maxZoom keeps 99 until startCamera reads the real limit from the started camera.
     */
    private int zoomIndex = 0;
    private int maxZoom = 99;
    /**
     * Adapter index of the most recently stored code, or -1 when the adapter does not contain it.
     */
    private int scannedPosition = -1;
    private boolean ttsInitialized = false;

    /**
     * Created with the looper of the thread that builds the fragment; scanEnable is posted here
     * with a delay.
     */
    private Handler handler = new Handler();

    /**
     * The camera can only start on an existing surface. surfaceCreated starts it, and
     * initCameraModules starts it directly when the surface already exists. surfaceDestroyed and
     * the navigation methods clear isSurfaceCreated.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            Log.d(TAG, "surfaceCreated");
            isSurfaceCreated = true;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "surfaceDestroyed");
            isSurfaceCreated = false;
        }
    };

    private Runnable mediaToggle = new Runnable() {
        @Override
        public void run() {
            isPlaying = false;
        }
    };

    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            handler.postDelayed(mediaToggle, 3000);
        }
    };

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {
        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {

            SparseArray<Barcode> barcodes = detections.getDetectedItems();

            // An empty frame returns before the disableScan check, so frames without barcodes
            // never start the throttle window.
            if (barcodes.size() == 0) {
                // do nothing
            } else {
                if (disableScan) return;

                // The window is opened before the code is handled, so frames that arrive while
                // handling is still running are dropped.
                delayScan();

                // Only the first detected barcode is used; any other barcodes in the same frame
                // are ignored.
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
            // Runs on the UI thread through delayScan and schedules re-enabling 1500 ms later. For
            // example, a detection at t=0 blocks every detection until roughly t=1.5 s.
            handler.postDelayed(scanEnable, 1500);
        }
    };

    private TextToSpeech.OnInitListener onInitListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // ttsInitialized stays false on any other status, and the beep methods stay silent for
            // the rest of this fragment's life.
            if (status == TextToSpeech.SUCCESS) {
                ttsInitialized = true;
            }
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        adapter = new PhoneDsaWarehouseFragmentAdapter(getContext());

        // The engine initialises asynchronously; speech is only possible after onInitListener
        // reports success.
        textToSpeech = new TextToSpeech(getContext(), onInitListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_phone_dsa_warehouse_pickup, null);

        TextView tvLabelsToScan = (TextView) view.findViewById(R.id.tvLabelsToScan);
        tvLabelsToScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListDetails();
            }
        });

        rlScanDetailsPanel = view.findViewById(R.id.rlScanDetailsPanel);
        rlScanDetailsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListDetails();
            }
        });

        svCameraView = (SurfaceView) view.findViewById(R.id.svCameraView);

        listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showListDetails();
            }
        });
        listView.setAdapter(adapter);

        ivFlash = (ImageView) view.findViewById(R.id.ivFlash);
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The flag and icon change before the camera call. cameraSource exists only
                // between initCameraModules in onResume and deinitCameraModules in onStop.
                torch = !torch;

                renderTorch();

                if (torch) {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        });

        ivZoom = (ImageView) view.findViewById(R.id.ivZoom);
        ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                zoomIndex++;
                // Wraps the index, so taps step through 1, 2, 0, 1 and so on.
                if (zoomIndex >= 3) {
                    zoomIndex = 0;
                }

                int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);

                Log.d(TAG, "zoomValue=" + zoomValue);

                cameraSource.setZoom(zoomValue);
            }
        });

        Button btnDone = (Button) view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onPressDone();
            }
        });


        FontUtils.setTypeFaceForViews(new TextView[]{tvLabelsToScan}, new TextView[]{btnDone},
                new TextView[]{});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // The finishing-sprint flag is true while this screen is in the foreground and cleared
        // again in onStop.
        AppData.getInstance().setFinishingSprint(true);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_warehouse_scan)));


        // Reuses a detector and camera source that survived a pause, and builds new ones after
        // onStop released them.
        initCameraModules();

        renderTorch();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshes the list from whatever the adapter currently holds when the screen
                // returns.
                adapter.notifyDataSetChanged();
                Log.d(TAG, "onResume " + adapter.getCount());
            }
        });
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause");

        // Stops the preview but keeps the camera source and detector, so onResume can restart them
        // without rebuilding.
        pauseCamera();

        super.onPause();
    }

    @Override
    public void onStop() {
        AppData.getInstance().setFinishingSprint(false);

        // Everything is released here, so the next onResume builds a fresh detector and camera
        // source.
        deinitCameraModules();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Shuts the engine down once and nulls it, so any later beep call skips speaking.
        if (null != textToSpeech) {

            textToSpeech.stop();
            textToSpeech.shutdown();
            textToSpeech = null;
        }

        super.onDestroy();
    }

    private void initCameraModules() {

        if (null == barcodeDetector) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS).build();
        }

        if (null == cameraSource) {
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                    .setRequestedPreviewSize(width, height)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                    .build();
            // A newly built camera source resets the flag, so the next flash tap requests torch
            // mode and the icon matches.
            torch = false;
        }

        if (null != svCameraView) {

            SurfaceHolder surfaceHolder = svCameraView.getHolder();

            if (null != surfaceHolder) {

                // The callback is registered on every resume and removed in deinitCameraModules.
                surfaceHolder.addCallback(surfaceHolderCallback);
            }

        }

        // The processor is set again on each resume, because deinitCameraModules detaches it
        // before releasing the detector.
        barcodeDetector.setProcessor(processor);

        // If the surface already exists, surfaceCreated will not fire again, so the camera is
        // started directly.
        if (isSurfaceCreated) {
            startCamera();
        }
    }

    private void pauseCamera() {
        if (null != cameraSource) {

            // Clearing the flag lets the next startCamera call actually start the camera.
            startedCamera = false;
            cameraSource.stop();
        }
    }

    private void deinitCameraModules() {
        if (null != svCameraView) {

            SurfaceHolder surfaceHolder = svCameraView.getHolder();

            if (null != surfaceHolder) {

                surfaceHolder.removeCallback(surfaceHolderCallback);
            }
        }

        if (null != cameraSource) {

            cameraSource.release();
            cameraSource = null;
        }

        if (null != barcodeDetector) {

            barcodeDetector.setProcessor(null);

            barcodeDetector.release();
            barcodeDetector = null;
        }


    }

    private void delayScan() {
        Log.d(TAG, "delayScan true");

        disableScan = true;

        // Posts through the UI thread so the delayed re-enable runs on the handler from there.
        getActivity().runOnUiThread(scanDelayToggle);
    }

    /**
     * All three beep methods stop any speech in progress and speak with QUEUE_FLUSH, so only the
     * latest result is heard. The rates tell the results apart: 0.3 for success, 0.7 for failure
     * and 1.0 for a duplicate.
     */
    private void beepSuccess() {

        if (ttsInitialized && null != textToSpeech) {

            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            textToSpeech.setSpeechRate(0.3f);
            textToSpeech.speak(getString(R.string.scan_result_ok), TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void beepError() {

        if (ttsInitialized && null != textToSpeech) {

            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            textToSpeech.setSpeechRate(0.7f);
            textToSpeech.speak(getString(R.string.scan_result_failed), TextToSpeech.QUEUE_FLUSH,
                    null);
        }
    }

    private void beepDupe() {

        if (ttsInitialized && null != textToSpeech) {

            if (textToSpeech.isSpeaking()) {
                textToSpeech.stop();
            }

            textToSpeech.setSpeechRate(1f);
            textToSpeech.speak(getString(R.string.scan_result_duplicate),
                    TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void startCamera() {
        // startedCamera is set before the permission check. Without permission it stays true and
        // later calls do nothing until pauseCamera clears it; if start throws it is cleared.
        if (!startedCamera) {
            startedCamera = true;
            Log.d(TAG, "startCamera");
            try {

                if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(),
                        android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                cameraSource.start(svCameraView.getHolder());
                // The zoom button scales its steps against this value from now on.
                maxZoom = cameraSource.getMaxZoom();

                Log.d(TAG, "maxZoom=" + maxZoom);

            } catch (IOException ex) {
                startedCamera = false;
                Log.e(TAG, "startCamera", ex);
            } catch (RuntimeException ex) {
                startedCamera = false;
                Log.e(TAG, "startCamera", ex);
            }
        }
    }

    private void renderTorch() {
        // Returns early when the fragment is not attached, because getting resources would fail.
        if (!isAdded()) return;

        if (null != ivFlash) {
            if (torch) {
                ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
            } else {
                ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
            }
        }
    }

    private void handleScannedCode(final String scannedCode) {

        // Detections can arrive after the fragment has been detached; this check stops any work
        // then.
        if (!isAdded()) return;

        if (scannedCode == null) return;
        if (scannedCode.length() == 0) return;

        // Every character outside A–Z, a–z and 0–9 is removed, so "AB-123 45" becomes "AB12345".
        // The duplicate check, storage and list lookup all use this form.
        final String formattedScannedCode = scannedCode.replaceAll("[^a-zA-Z0-9]", "");

        Log.d(TAG, "handleScannedCode=" + scannedCode + ", formatted=" + formattedScannedCode);

        Context context = getContext();

        List<String> scannedCodes = DsaWarehousePickupData.getScannedBarcodes(context);

        // A duplicate is not stored again; the highlight is cleared and the list jumps to the top.
        if (scannedCodes.contains(formattedScannedCode)) {

            beepDupe();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    adapter.setScannedPosition(-1);
                    adapter.notifyDataSetChanged();

                    listView.setSelection(0);

                }
            });

        } else {

            // A code of invalid length gets the failure phrase but is still stored below, just
            // like a valid one.
            if (PackageDataUtil.isValidDsaLabelLength(formattedScannedCode)) {
                beepSuccess();
            } else {
                beepError();
            }

            DsaWarehousePickupData.addToScannedBarcodes(context, formattedScannedCode);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The adapter reloads only when the code is new to it, then highlights the
                    // code's index. When indexOf returns -1, the highlight is cleared and the list
                    // does not scroll.
                    if (!adapter.containsBarcode(formattedScannedCode)) {
                        adapter.updateData();

                    }

                    scannedPosition = adapter.indexOf(formattedScannedCode);
                    adapter.setScannedPosition(scannedPosition);

                    adapter.notifyDataSetChanged();

                    if (scannedPosition > -1) {
                        listView.smoothScrollToPosition(scannedPosition);
                        listView.setSelection(scannedPosition);
                    }
                }
            });

        }
    }

    private void onPressDone() {

        if (!isAdded()) return;

        // Done moves on only when the list holds at least one barcode; otherwise a toast is shown.
        if (adapter.getCount() > 0) {
            showPickupSummary();
        } else {
            showToast(getString(R.string.error_message_dispatch_empty));
        }
    }

    private void showListDetails() {

        if (!isAdded()) return;

        // The surface goes away once this fragment is replaced. Clearing the flag means onResume
        // waits for surfaceCreated on return instead of starting on a stale surface.
        isSurfaceCreated = false;

        PhoneDsaWarehouseScannedBarcodesFragment frag =
                new PhoneDsaWarehouseScannedBarcodesFragment();
        frag.setBarcodes(adapter.getBarcodes());

        ((BaseSprintDriveActivity) getActivity())
                .openFragment(frag, R.id.mainContent,
                        PhoneDsaWarehouseScannedBarcodesFragment.TAG,
                        true, TAG);
    }

    private void showPickupSummary() {

        if (!isAdded()) return;

        isSurfaceCreated = false;

        PhoneDsaWarehousePickupSummaryFragment frag =
                new PhoneDsaWarehousePickupSummaryFragment();
        frag.setBarcodes(adapter.getBarcodes());
        // The summary also receives this adapter itself, not only a list of its barcodes.
        frag.setRootAdapter(adapter);

        ((BaseSprintDriveActivity) getActivity())
                .openFragment(frag, R.id.mainContent, PhoneDsaWarehousePickupSummaryFragment.TAG,
                        true, TAG);

    }
}
