/*
 * Scans package barcodes with the camera for a DSA transfer, keeps the scanned codes in
 * DsaTransferPackagesData and, on Done, sends them to the server to create a load list. The camera
 * and detector are built in onResume, started once the preview surface exists, stopped in onPause
 * and released in onStop. Each detection goes through receiveDetections, which pauses scanning for
 * about 1.5 seconds, then handleScannedCode. That method stores new codes, saves a result message
 * for NavigatorService to pick up, and refreshes the list on the UI thread. Done turns the stored
 * codes into AssociatePackageDataModel items, CreateLoadListTask calls the API, and
 * transferPackagesCb opens the load ID preview on success.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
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
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.TransferPackagesResponse;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.DsaTransferPackagesData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.navigator.NavigatorService;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaTransferPackagesFragmentAdapter;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaTransferPackagesFragment extends BaseFragment {
    public static final String TAG = PhoneDsaTransferPackagesFragment.class.getSimpleName();

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView svCameraView;
    /**
     * Guards startCamera so the camera is started only once per resume; pauseCamera and a failed
     * start clear it.
     */
    private boolean startedCamera;
    /**
     * Set by delayScan while detections are ignored; scanEnable resets it on the handler about
     * 1500 ms later.
     */
    private boolean disableScan;
    /**
     * Screen size in pixels, read in onCreate and passed as the requested preview size when the
     * camera source is built.
     */
    private int width;
    private int height;
    private MediaPlayer successMp;
    private MediaPlayer errorMp;
    private boolean isPlaying;
    /**
     * Tracks whether the preview surface exists. When true, initCameraModules starts the camera at
     * once; otherwise surfaceCreated starts it.
     */
    private boolean isSurfaceCreated;
    /**
     * Current flash state; it drives both the icon chosen in renderTorch and the mode sent to the
     * camera.
     */
    private boolean torch;
    private SprintDriveAPIWrapper api;
    private ImageView ivFlash;
    private ImageView ivZoom;
    private PhoneDsaTransferPackagesFragmentAdapter adapter;
    private ListView listView;
    private NavigatorService navigatorService;


    /**
     * Receives the result of the transfer request made in CreateLoadListTask, and hides the
     * progress shown in onPreExecute in every branch that runs while the fragment is attached.
     */
    private Callback<TransferPackagesResponse> transferPackagesCb = new Callback<TransferPackagesResponse>() {
        @Override
        public void onResponse(Call<TransferPackagesResponse> call, Response<TransferPackagesResponse> response) {
            Log.d(TAG, "transferPackagesCb onResponse");
            // Stops before getString or the activity are used if the fragment is no longer
            // attached when the reply arrives.
            if (!isAdded()) return;
            hideProgress();

            if (response != null) {
                TransferPackagesResponse body = response.body();

                if (body != null) {
                    String result = body.result;
                    Log.d(TAG, "transferPackagesCb onResponse result=" + result + ", details=" + body.details + ", load_list_id=" + body.load_list_id);

                    // The result comparison ignores case. On success the load list id is saved as
                    // a string, e.g. 1234 becomes "1234", and the same string is handed to the
                    // preview fragment that replaces this one.
                    if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                        DsaTransferPackagesData.setLoadListId(getContext(), Long.toString(body.load_list_id));

                        PhoneTransferPackagesLoadIDPreviewFragment fragment = new PhoneTransferPackagesLoadIDPreviewFragment();
                        fragment.setVehicle_load_list_id(Long.toString(body.load_list_id));
                        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneTransferPackagesLoadIDPreviewFragment.TAG);
                    } else {
                        String error_message = body.error_message;
                        // Falls back to details when the server sent no error_message.
                        if (error_message == null) error_message = body.details;
                        showToast(error_message);
                    }

                    // Any parsed body ends here; only a null response or a null body falls through
                    // to the generic error below.
                    return;
                }
            }

            Log.d(TAG, getString(R.string.error_message_default));
            showToast(getString(R.string.error_message_default));

        }

        @Override
        public void onFailure(Call<TransferPackagesResponse> call, Throwable t) {
            if (!isAdded()) return;

            hideProgress();

            // A host resolution failure gets the connection message; every other failure gets the
            // generic one.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = SprintDriveAPIWrapper.getInstance(getContext());

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        adapter = new PhoneDsaTransferPackagesFragmentAdapter(getContext());


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_transfer_packages, null);
        TextView tvLabelsToScan = (TextView) v.findViewById(R.id.tvLabelsToScan);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        listView = (ListView) v.findViewById(R.id.listView);
        // Any tap on a row opens the details screen for the whole list; the row position is not
        // used.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                showListDetails();
            }
        });

        listView.setAdapter(adapter);

        ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
        ivFlash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Flips the flag first so the icon and the camera flash mode both follow the new
                // state.
                torch = !torch;
                renderTorch();

                if (torch) {
                    cameraSource.setFlashMode("torch");
                } else {
                    cameraSource.setFlashMode("off");
                }

            }
        });

        ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
        ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cycles zoomIndex through 0, 1, 2: from 2 the increment gives 3, which wraps to
                // 0. CameraUtils turns the index and maxZoom into the value sent to the camera.
                // maxZoom stays 99 until startCamera reads it from the camera.
                zoomIndex++;
                if (zoomIndex >= 3) zoomIndex = 0;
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


        FontUtils.setTypeFaceForViews(new TextView[]{tvLabelsToScan}, new TextView[]{btnDone}, new TextView[]{});
        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Marks the sprint-finishing state in AppData while this screen is visible; onStop clears
        // it.
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages)));

        // Camera setup runs on every resume because onStop releases the camera source and the
        // detector.
        initCameraModules();
        renderTorch();

        // The navigator service must be running before any scan, since beepSuccess and beepError
        // call checkMessages on it.
        navigatorService = NavigatorService.getInstance(getContext());
        navigatorService.start();
        navigatorService.setSpeed(0.3f);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Only stops the preview; the camera source and detector stay in place until onStop
        // releases them.
        pauseCamera();
        super.onPause();
    }

    @Override
    public void onStop() {
        navigatorService.stop();
        AppData.getInstance().setFinishingSprint(false);
        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData appData = AppData.getInstance();
        appData.setFinishingSprint(false);

        deinitCameraModules();
        super.onStop();
    }

    private void initCameraModules() {
        // The detector and camera source are built lazily, so a resume after onPause reuses the
        // existing ones.
        if (barcodeDetector == null) {
            barcodeDetector = new BarcodeDetector.Builder(getActivity())
                .setBarcodeFormats(Barcode.ALL_FORMATS)
                .build();
        }
        if (cameraSource == null) {
            cameraSource = new CameraSource.Builder(getActivity(), barcodeDetector)
                .setRequestedPreviewSize(width, height)
                .setFocusMode("continuous-video")
                .build();
            // A newly built camera source starts with the flash off, so the torch flag is reset to
            // match.
            torch = false;
        }
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                // Registering the callback lets surfaceCreated start the camera once the surface
                // is ready.
                sh.addCallback(surfaceHolderCallback);
            }
        }
        // The processor is attached on every init because deinitCameraModules detaches it before
        // releasing the detector.
        barcodeDetector.setProcessor(processor);

        // If the surface already exists, no surfaceCreated call will follow, so the camera is
        // started here.
        if (isSurfaceCreated) {
            startCamera();
        }
    }

    private void pauseCamera() {
        if (cameraSource != null){
            // Clearing the flag lets the next startCamera call start the camera again.
            startedCamera = false;
            cameraSource.stop();
        }
    }

    private void deinitCameraModules() {
        // The callback is removed first so a later surfaceCreated cannot reach startCamera after
        // the camera source has been released and set to null.
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }

        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }

        if (barcodeDetector != null) {
            // The processor is detached before the detector is released so no detections are
            // delivered during teardown.
            barcodeDetector.setProcessor(null);
            barcodeDetector.release();
            barcodeDetector = null;
        }
    }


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
            // Only the flag is cleared here; the camera itself is stopped in onPause.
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
        public void receiveDetections(final Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Only the first barcode of a frame is used, and any others in that frame are dropped.
            // The pause started by delayScan also makes the pipeline ignore detections for the
            // next 1.5 seconds or so.
            if (barcodes.size() != 0) {
                if (disableScan) return;
                delayScan();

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

    // Re-enables scanning after a short pause
    private Runnable scanDelayToggle = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(scanEnable, 1500);
        }
    };

    /**
     * Blocks scanning, then on the UI thread schedules scanEnable 1500 ms later through handler.
     * Example: a detection at t=0 sets disableScan, and detections are ignored until roughly t=1.5
     * s.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        disableScan = true;
        getActivity().runOnUiThread(scanDelayToggle);
    }

    private void beepSuccess() {
        // Older stored messages are cleared before the scan result is saved, so the navigator
        // check finds this result; beepError follows the same steps with the failure string.
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        db.clearMessagesOlderThan(System.currentTimeMillis());
        db.saveMessage(3, getString(R.string.scan_result_ok));
        navigatorService.checkMessages(TAG);
    }

    private void beepError() {
        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        db.clearMessagesOlderThan(System.currentTimeMillis());
        db.saveMessage(3, getString(R.string.scan_result_failed));
        navigatorService.checkMessages(TAG);
    }

    private int zoomIndex = 0;
    private int maxZoom = 99;

    private void startCamera() {
        // The flag is set before the permission check and before start. If permission is missing,
        // later calls do nothing until pauseCamera clears the flag. A failed start clears it.
        if (!startedCamera) {
            startedCamera = true;
            Log.d(TAG, "startCamera");
            try {
                if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                cameraSource.start(svCameraView.getHolder());

                // maxZoom feeds the zoom button; it keeps its default of 99 if the start fails
                // before this line.
                maxZoom = cameraSource.getMaxZoom();
                Log.d(TAG, "maxZoom=" + maxZoom);

            } catch (IOException ex) {
                startedCamera = false;
                Log.d(TAG, "startCamera failed", ex);
            } catch (RuntimeException ex) {
                startedCamera = false;
                Log.d(TAG, "startCamera failed", ex);
            }
        }
    }

    private void renderTorch() {
        // The outline bulb is shown while the torch is on, and the filled bulb while it is off.
        if (!isAdded()) return;

        if (ivFlash != null) {
            if (torch) {
                ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
            } else {
                ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
            }
        }
    }

    /**
     * Adapter index of the last new scan, or -1 when the code is not in the adapter.
     */
    private int scannedPosition = -1;
    /**
     * Runs the scan delay runnables on the looper of the thread that creates the fragment.
     */
    private Handler handler = new Handler();

    private void handleScannedCode(final String scannedCode) {
        if (!isAdded()) return;
        // Null or empty values are dropped without any message.
        if (scannedCode == null) return;
        if (scannedCode.length() == 0) return;

        Log.d(TAG, "handleScannedCode=" + scannedCode);

        Context context = getContext();
        List<String> scannedCodes = DsaTransferPackagesData.getScannedBarcodes(context);

        // A code that is already stored counts as a duplicate: it gets the error message and is
        // not stored again.
        if (!scannedCodes.contains(scannedCode)) {
            // A new code gets the success or error message depending on label length, but it is
            // stored either way, so a code of invalid length still goes out on Done.
            if (PackageDataUtil.isValidDsaLabelLength(scannedCode)) {
                beepSuccess();
            } else {
                beepError();
            }

            DsaTransferPackagesData.addToScannedBarcodes(context, scannedCode);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The adapter reloads its data only when the code is not yet in it. The new
                    // code is then highlighted and scrolled into view.
                    if (!adapter.containsBarcode(scannedCode)) adapter.updateData();

                    scannedPosition = adapter.indexOf(scannedCode);
                    adapter.setScannedPosition(scannedPosition);
                    adapter.notifyDataSetChanged();

                    if (scannedPosition > -1) {
                        listView.smoothScrollToPosition(scannedPosition);
                        listView.setSelection(scannedPosition);
                    }

                }
            });

        } else {
            beepError();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // For a duplicate, the highlight is cleared and the list jumps back to the
                    // top.
                    adapter.setScannedPosition(-1);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                }
            });
        }
    }


    private void onPressDone() {
        if (!isAdded()) return;

        Context context = getContext();

        if (context != null) {
            List<String> barcodes = DsaTransferPackagesData.getScannedBarcodes(getContext());
            if (barcodes.size() > 0) {

                // processData reports its result through the callback. When it yields no packages,
                // nothing is sent and no message is shown.
                DsaTransferPackagesData.processData(context, new DsaTransferPackagesData.IProcessCallback() {
                    @Override
                    public void onFinishedProcessing(List<AssociatePackageDataModel> assocPacks) {
                        if (assocPacks.size() > 0) {
                            CreateLoadListTask task = new CreateLoadListTask(assocPacks);
                            task.execute();
                        }
                    }
                });

            } else {
                showToast(getString(R.string.error_message_select_packages_to_transfer));
            }
        }
    }

    /**
     * Shows progress, then reads the delivery date and user data and issues the transfer request
     * off the UI thread. The reply is handled by transferPackagesCb, not by this task.
     */
    private class CreateLoadListTask extends AsyncTask<Void, Void, Void> {
        private List<AssociatePackageDataModel> assocPackages;

        public CreateLoadListTask(List<AssociatePackageDataModel> assocPackages) {
            this.assocPackages = assocPackages;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.label_loader_creating_load_list));
        }
        @Override
        protected Void doInBackground(Void... voids) {
            String delivery_date = PackageDataUtil.getCurrentDeliveryDate(PhoneDsaTransferPackagesFragment.this.getContext());
            Log.d(TAG, "delivery_date=" + delivery_date);

            UserData userData = UserDataUtils.getUserData(PhoneDsaTransferPackagesFragment.this.getContext());

            // operating_location_id is sent as a decimal string, e.g. 42 becomes "42".
            api.transferPackages("", delivery_date, Long.toString(userData.operating_location_id), assocPackages, transferPackagesCb);
            return null;
        }
    }

    private void showListDetails() {
        if (!isAdded()) return;

        // Cleared because the surface goes away when the details screen opens. On return,
        // onResume then waits for surfaceCreated instead of starting on a dead surface.
        isSurfaceCreated = false;

        PhoneDsaTransferPackagesDetailsFragment fragment = new PhoneDsaTransferPackagesDetailsFragment();
        // The details screen receives the adapter's current barcodes.
        fragment.setBarcodes(adapter.getBarcodes());
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaTransferPackagesDetailsFragment.TAG, true, TAG);
    }
}
