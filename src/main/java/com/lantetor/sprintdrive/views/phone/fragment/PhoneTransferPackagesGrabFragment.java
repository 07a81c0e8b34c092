/*
 * Scans a load list ID with the camera and asks the server to assign that load list to the current
 * vehicle and driver. onResume builds the barcode detector and camera source, and the preview
 * starts once the surface exists. surfaceDestroyed tears both down, so the next onResume rebuilds
 * them. Each detection goes through the processor, which pauses scanning for 1500 ms, plays a
 * sound and keeps a numeric code in vehicle_load_list_id. The done button then calls
 * assignLoadList or goes back, and its label is refreshed on the UI thread to match that choice.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.CameraSource;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneTransferPackagesGrabFragment extends BaseFragment {

    public static final String TAG = PhoneTransferPackagesGrabFragment.class.getSimpleName();

    private SprintDriveAPIWrapper api;

    /**
     * Screen size in pixels, read once in onCreate and passed as the requested preview size when
     * the camera source is built.
     */
    private int width;
    private int height;

    private BarcodeDetector barcodeDetector;
    private CameraSource cameraSource;
    private SurfaceView svCameraView;
    private ImageView ivFlash;
    private Button btnDone;
    private boolean torch;
    /**
     * Set by surfaceCreated and cleared when the camera modules are torn down. startCamera is only
     * attempted while it is true, because the camera needs a live surface holder.
     */
    private boolean isSurfaceCreated;

    /**
     * True for 1500 ms after each non-empty detection. The processor drops detections while it is
     * set, so a barcode held in view is not handled again on every frame.
     */
    private boolean disableScan;

    private MediaPlayer successMp;
    private MediaPlayer errorMp;

    /**
     * The last numeric code scanned, or null when nothing valid has been scanned. It decides both
     * the done button's label and what the button does.
     */
    private String vehicle_load_list_id;

    /**
     * Copy of vehicle_load_list_id taken when the request is sent. The response handler stores and
     * reports this submitted ID even if a newer scan has since replaced the field.
     */
    private String assigningLoadListId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.api = SprintDriveAPIWrapper.getInstance(this.getContext());

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        this.width = displayMetrics.widthPixels;
        this.height = displayMetrics.heightPixels;

        // Both players share onCompletionListener, which clears isPlaying 3000 ms after either
        // sound ends.
        this.successMp = MediaPlayer.create(this.getActivity(), R.raw.beep);
        this.successMp.setOnCompletionListener(this.onCompletionListener);

        this.errorMp = MediaPlayer.create(this.getActivity(), R.raw.error);
        this.errorMp.setOnCompletionListener(this.onCompletionListener);

        this.vehicle_load_list_id = null;
    }

    @Override
    public void onDestroy() {
        // The players live for the whole fragment lifetime, across view and camera re-creation,
        // and are released only here.
        this.successMp.release();
        this.errorMp.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages_grab, null);
        TextView tvScanLabel = (TextView) v.findViewById(R.id.tvScanLabel);
        this.svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);

        this.ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
        this.ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The torch flag drives both the icon chosen in renderTorch and the flash mode
                // sent to the camera source.
                torch = !torch;
                renderTorch();

                if (torch) {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
            }
        });

        ImageView ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
        ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // zoomIndex cycles 0, 1, 2, 0 and so on. For example, from 2 it becomes 3 and
                // wraps to 0. The zoom value for each step comes from CameraUtils with maxZoom.
                zoomIndex++;

                if (zoomIndex >= 3) {
                    zoomIndex = 0;
                }

                int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
                Log.d(TAG, "zoomValue="+zoomValue);
                cameraSource.setZoom(zoomValue);
            }
        });

        this.btnDone = (Button) v.findViewById(R.id.btnDone);
        this.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the same test as updateButtonRunnable, so the action matches the label.
                // With a scanned ID and a vehicle ID from the user data (or from AppData when that
                // is null), the load list is assigned; otherwise the button acts as back.
                if (vehicle_load_list_id != null) {
                    UserData userData = UserDataUtils.getUserData(getContext());
                    if (userData != null) {
                        Long vehicle_id = userData.vehicle_id;
                        if (vehicle_id == null) {
                            AppData appData = AppData.getInstance();
                            vehicle_id = appData.getVehicle_id();
                        }
                        if (vehicle_id != null) {
                            grabLoadList();
                            return;
                        }
                    }
                }

                getActivity().onBackPressed();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {tvScanLabel}, new TextView[] {this.btnDone}, new TextView[0]);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onStop, which resets the finishing-sprint flag and restores the drawer
        // indicator.
        AppData.getInstance().setFinishingSprint(true);
        this.setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages_grab)));

        // Runs on every resume because surfaceDestroyed nulls the camera source and the detector.
        this.initCameraModules();

        this.renderSubmitButton();
    }

    @Override
    public void onStop() {
        AppData.getInstance().setFinishingSprint(false);
        this.setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    /**
     * Builds any missing detector or camera source, registers for surface events and attaches the
     * processor. If the surface already exists the camera starts at once; otherwise surfaceChanged
     * starts it later.
     */
    private void initCameraModules() {
        if (this.barcodeDetector == null) {
            this.barcodeDetector = new BarcodeDetector.Builder(this.getActivity())
                    .setBarcodeFormats(Barcode.ALL_FORMATS)
                    .build();
        }

        if (this.cameraSource == null) {
            this.cameraSource = new CameraSource.Builder(this.getActivity(), this.barcodeDetector)
                    .setRequestedPreviewSize(this.width, this.height)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO)
                    .build();
        }

        if (this.svCameraView != null) {
            SurfaceHolder sh = this.svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(this.surfaceHolderCallback);
            }
        }

        // Set every time, since the detector may be newly built and teardown clears the processor
        // before releasing it.
        this.barcodeDetector.setProcessor(this.processor);

        if (this.isSurfaceCreated) {
            this.startCamera();
        }
    }

    private void startCamera() {
        try {
            // Without camera permission the method returns quietly and no preview or scanning
            // starts. Nothing here requests the permission.
            if (ActivityCompat.checkSelfPermission(this.getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            this.cameraSource.start(this.svCameraView.getHolder());
        } catch (IOException ex) {
            // Start failures are only logged, which leaves the preview blank.
            Log.d(TAG, ex.getMessage());
        } catch (RuntimeException ex) {
            Log.d(TAG, ex.getMessage());
        }
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Only records that the surface exists. The camera is started from surfaceChanged,
            // which follows surfaceCreated.
            isSurfaceCreated = true;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (isSurfaceCreated) {
                startCamera();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Removes this callback and releases the camera and the detector, so scanning needs
            // initCameraModules again before it can restart.
            deinitCameraModules();
        }
    };

    private void deinitCameraModules() {
        if (this.svCameraView != null) {
            SurfaceHolder sh = this.svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(this.surfaceHolderCallback);
                this.isSurfaceCreated = false;
            }
        }

        // The camera is stopped before it is released, and the fields are nulled so
        // initCameraModules builds fresh instances.
        if (this.cameraSource != null) {
            this.cameraSource.stop();
            this.cameraSource.release();
            this.cameraSource = null;
        }

        if (this.barcodeDetector != null) {
            this.barcodeDetector.setProcessor(null);
            this.barcodeDetector.release();
            this.barcodeDetector = null;
        }
    }

    private Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        // Only the first detected barcode is used. delayScan runs before the code is handled, so
        // further frames are ignored for 1500 ms, and an empty display value plays the error
        // sound.
        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();

            if (barcodes.size() != 0) {
                if (disableScan) {
                    return;
                }

                delayScan();

                String scannedCode = barcodes.valueAt(0).displayValue;
                if (scannedCode.length() > 0) {
                    handleScannedCode(scannedCode);
                } else {
                    playBeep(false);
                }
            }
        }
    };

    /**
     * Sets the flag at once and posts scanDelayToggle to the UI thread. That runnable schedules
     * scanEnable on handler 1500 ms later.
     */
    private void delayScan() {
        Log.d(TAG, "delayScan true");
        this.disableScan = true;
        getActivity().runOnUiThread(scanDelayToggle);
    }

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
     * Reopens playBeep, which stays closed from the start of a sound until 3000 ms after it
     * finishes.
     */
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

    /**
     * A code counts as numeric when Long.parseLong accepts it: "12345" does, while "12A" or a
     * value beyond the long range throws. Numeric codes play the success sound, become the pending
     * ID and trigger the vehicle check. Any other code plays the error sound and clears the
     * pending ID. The button label is refreshed either way.
     */
    private void handleScannedCode(String scannedCode) {
        Log.d(TAG, "handleScannedCode="+scannedCode);

        boolean isNumeric = false;

        try {
            Long.parseLong(scannedCode);
            isNumeric = true;
        } catch (NumberFormatException e) {
        }

        this.playBeep(isNumeric);

        if (isNumeric) {
            this.vehicle_load_list_id = new String(scannedCode);
            this.renderVehicleWarning();
        } else {
            this.vehicle_load_list_id = null;
        }

        this.renderSubmitButton();
    }

    private boolean isPlaying;
    /**
     * While isPlaying is true every call is dropped, so rapid scans produce at most one sound
     * until mediaToggle runs.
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
     * Takes the vehicle ID from the user data, or from AppData when that is null, and shows a
     * checkout warning when the ID is null or 0. An ID of 0 still counts as present for the done
     * button, which tests only for null.
     */
    private void renderVehicleWarning() {
        UserData userData = UserDataUtils.getUserData(this.getContext());
        if (userData != null) {
            Long vehicle_id = userData.vehicle_id;
            if (vehicle_id == null) {
                AppData appData = AppData.getInstance();
                vehicle_id = appData.getVehicle_id();
            }
            Log.d(TAG, "vehicle_id="+vehicle_id);
            if (vehicle_id == null) {
                showToast(getString(R.string.error_message_checkout_vehicle));
            } else if (vehicle_id.longValue() == 0) {
                showToast(getString(R.string.error_message_checkout_vehicle));
            }
        }
    }

    /**
     * Posted to the UI thread by renderSubmitButton. When both an ID and a vehicle exist, the
     * label is the grab-load text followed by the ID, for example the text plus " 12345";
     * otherwise it is the back text.
     */
    private Runnable updateButtonRunnable = new Runnable() {
        @Override
        public void run() {
            if (vehicle_load_list_id != null) {
                UserData userData = UserDataUtils.getUserData(getContext());
                if (userData != null) {
                    Long vehicle_id = userData.vehicle_id;
                    if (vehicle_id == null) {
                        AppData appData = AppData.getInstance();
                        vehicle_id = appData.getVehicle_id();
                    }
                    if (vehicle_id != null) {
                        btnDone.setText(getString(R.string.button_grab_load) + " " + vehicle_load_list_id);
                        return;
                    }
                }
            }

            btnDone.setText(getString(R.string.button_all_caps_back));
        }
    };

    /**
     * Skipped when the fragment is detached, because getActivity then returns null.
     */
    private void renderSubmitButton() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(this.updateButtonRunnable);
    }

    private void grabLoadList() {
        if (!isAdded()) {
            return;
        }
        // The progress view stays up until onResponse or onFailure in the callback hides it.
        this.showProgress(getString(R.string.label_loader_assigning_load));

        AppData appData = AppData.getInstance();
        UserData userData = UserDataUtils.getUserData(this.getContext());

        // The vehicle id is read from AppData, falling back to userData.vehicle_id when it is null.
        Long vehicle_id = appData.getVehicle_id();
        if (vehicle_id == null) {
            vehicle_id = userData.vehicle_id;
        }
        this.assigningLoadListId = this.vehicle_load_list_id;
        // Long.toString unboxes vehicle_id. The done button only calls this method after finding
        // user data and a non-null vehicle ID.
        this.api.assignLoadList(Long.toString(vehicle_id), Long.toString(userData.driver_id), this.assigningLoadListId, this.assignLoadListResponseCallback);
    }

    private Callback<AssignLoadListResponse> assignLoadListResponseCallback = new Callback<AssignLoadListResponse>() {
        @Override
        public void onResponse(Call<AssignLoadListResponse> call, Response<AssignLoadListResponse> response) {
            // Responses that arrive while detached are dropped without hiding the progress view.
            // While paused, error dialogs are skipped.
            if (!isAdded()) {
                return;
            }
            hideProgress();

            // Retrofit gives a null body for unsuccessful HTTP responses, so those fall through to
            // the default error message.
            AssignLoadListResponse body = response.body();
            if (body != null) {
                // The server's result is compared case-insensitively with ResultType.SUCCESS.
                // Long.parseLong can read the ID because the pending ID is only ever set to a code
                // that already parsed as a long.
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    showToast(String.format(getString(R.string.dialog_message_assign_success), assigningLoadListId));

                    AppData appData = AppData.getInstance();
                    appData.setVehicle_load_list_id(Long.parseLong(assigningLoadListId));
                    AppStateUtils.setVehicle_load_list_id(getContext(), Long.parseLong(assigningLoadListId));
                    // Clearing the pending ID turns the button back into a back button, so a
                    // second tap goes back instead of resubmitting.
                    vehicle_load_list_id = null;
                    renderSubmitButton();
                } else if (!isPaused) {
                    DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), body.error_message, getString(R.string.button_ok), null);
                }
            } else if (!isPaused) {
                DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_default), getString(R.string.button_ok), null);
            }
        }

        @Override
        public void onFailure(Call<AssignLoadListResponse> call, Throwable t) {
            hideProgress();
            if (isPaused) {
                return;
            }

            String error_message = getString(R.string.error_message_default);
            // An UnknownHostException, thrown when the host name cannot be resolved, selects the
            // connection message. Any other failure gets the default message.
            if (t instanceof UnknownHostException) {
                error_message = getString(R.string.error_message_connection_default);
            }
            DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), error_message, getString(R.string.button_ok), null);
        }
    };

    /**
     * Bound to the thread that constructs the fragment; it runs the scan re-enable timer and the
     * sound timer.
     */
    private Handler handler = new Handler();
    /**
     * Passed with zoomIndex (0 to 2) to CameraUtils.getZoomvalue to pick each zoom step.
     */
    private int maxZoom = 99;
    private int zoomIndex = 0;

    /**
     * Shows the outline bulb while the torch is on and the filled bulb while it is off. Skipped
     * when the fragment is detached.
     */
    private void renderTorch() {
        if (!isAdded()) {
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
}
