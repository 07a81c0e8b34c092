/*
 * Shows a live portrait camera preview for the barcode passed to setBarcode, lets the user take
 * one picture, toggle the torch, cycle through zoom steps and mark the barcode as damaged, then
 * saves a downscaled, rotated JPEG and records it against that barcode. onResume opens the camera
 * and registers a surface callback; the preview starts either when the surface is created or at
 * once if a holder is already known. A capture stores the picture bytes, freezes the preview and
 * reveals the photo-taken menu, from which Discard restarts the preview and Save runs
 * SavePhotoTask in the background. onStop releases the camera, so every handler checks it for
 * null.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneDsaAttachPhotoFragmentCallback;

import java.io.IOException;
import java.util.List;

/** Phone fragment for attaching a photo. */
public class PhoneDsaAttachPhotoFragment extends BaseFragment {
    public static final String TAG = PhoneDsaAttachPhotoFragment.class.getSimpleName();

    /**
     * Notified only after a file was actually written; may stay null, in which case saving still
     * completes silently.
     */
    private IPhoneDsaAttachPhotoFragmentCallback callback;
    /**
     * Key for the damaged list, the attachments and the scanned labels; it must be set before the
     * view is used, since every click handler reads it.
     */
    private String barcode;
    private ViewGroup rlButtonPanel;
    private RelativeLayout rlDamaged;
    private ViewGroup menuPhotoTaken;
    private SurfaceView svCameraView;
    private ImageView ivDamaged;
    private TextView tvDamaged;
    private ImageView ivFlash;
    private ImageView ivZoom;

    /**
     * Opened in initCameraModules on resume and released and nulled in resetCameraModules on stop,
     * so it is null whenever the fragment is stopped or opening failed.
     */
    private Camera camera;
    /**
     * Assigned only by surfaceCreated, and only while the camera is open; it is kept across stop
     * and resume so initCameraModules can restart the preview without a new surface event.
     */
    private SurfaceHolder holder;

    /**
     * Screen size in portrait order (width is the smaller side), used only as the target aspect
     * ratio for choosing a preview size.
     */
    private int width;
    private int height;
    /**
     * Survives camera release, so initCameraModules re-applies torch mode after the camera is
     * reopened.
     */
    private boolean torch;
    /**
     * True from a finished capture until Discard; it blocks new captures and shows the photo-taken
     * menu.
     */
    private boolean photoTaken;
    /**
     * Set while a takePicture request is pending so repeated Capture taps send only one request;
     * cleared by the picture callback or when the camera is released.
     */
    private boolean capturing;

    /**
     * JPEG bytes from the last capture (takePicture passes pictureCallback as the jpeg callback);
     * Save refuses to run when this is null or empty.
     */
    private byte[] photoData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: a landscape 1920x1080 display gives width 1080 and height 1920, the same as a
        // portrait one.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        if (width > height) {
            // Keep width value as smaller one.
            width = height;
            // Reads dm.widthPixels again because width was already overwritten by the line above.
            height = dm.widthPixels;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_attach_photo, null);

        rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);

        rlDamaged = (RelativeLayout) v.findViewById(R.id.rlDamaged);
        rlDamaged.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isAdded()) {
                    return;
                }
                // Toggles the barcode's membership in the stored damaged list, then redraws the
                // checkbox from the stored list.
                List<String> damagedBarcodes = DsaFedExFinishSprintData.getDamagedBarcodes(getContext());
                if (damagedBarcodes.contains(barcode)) {
                    DsaFedExFinishSprintData.removeFromDamagedBarcodes(getContext(), barcode);
                } else {
                    DsaFedExFinishSprintData.addToDamagedBarcodes(getContext(), barcode);
                }
                renderDamaged();
            }
        });

        menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);

        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        ivDamaged = (ImageView) v.findViewById(R.id.ivDamaged);
        tvDamaged = (TextView) v.findViewById(R.id.tvDamaged);

        ivFlash = (ImageView) v.findViewById(R.id.ivFlash);
        ivFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera == null) {
                    return;
                }
                // The icon is updated before the parameters are sent, so it reflects the requested
                // state even if setParameters throws.
                torch = !torch;
                renderTorch();

                Camera.Parameters p = camera.getParameters();
                if (torch) {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                } else {
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                }
                camera.setParameters(p);
            }
        });

        ivZoom = (ImageView) v.findViewById(R.id.ivZoom);
        ivZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (camera == null) {
                    return;
                }
                // Cycles zoomIndex through 0, 1, 2 and back to 0; it starts at 0, so the first tap
                // selects step 1. CameraUtils turns the step into a zoom value using maxZoom from
                // the open camera.
                zoomIndex++;
                if (zoomIndex >= 3) {
                    zoomIndex = 0;
                }

                int zoomValue = CameraUtils.getZoomvalue(maxZoom, zoomIndex);
                Log.d(TAG, "zoomValue=" + zoomValue);

                Camera.Parameters p = camera.getParameters();
                p.setZoom(zoomValue);
                camera.setParameters(p);
            }
        });

        Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPressCapture();
            }
        });

        Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preview was stopped in onPictureTaken, so it must be restarted before
                // another capture; Discard also removes the barcode from the damaged list whether
                // or not it was marked.
                if (camera != null) {
                    camera.startPreview();
                }
                photoTaken = false;

                DsaFedExFinishSprintData.removeFromDamagedBarcodes(getContext(), barcode);

                renderButtonPanel();
                renderDamaged();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty picture data gets an error alert instead of starting the save task.
                if (photoData == null || photoData.length <= 0) {
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_empty_photo),
                            getString(R.string.button_ok), null);
                } else {
                    savePhotoToFile();
                }
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvDamaged},
                new TextView[] {
                    btnCapture,
                    btnDiscard,
                    btnSave},
                new TextView[] {}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the drawer indicator and flags a sprint finish while this screen is visible;
        // onStop reverses both. The cast requires the host activity to be a
        // BaseSprintDriveActivity.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_attach_photo)));

        AppData.getInstance().setFinishingSprint(true);

        renderButtonPanel();
        renderDamaged();

        // The camera is opened last, after the panels have been drawn for the current state.
        initCameraModules();
    }

    @Override
    public void onStop() {
        // The camera is released first so it is freed even before the remaining UI state is reset.
        resetCameraModules();

        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setCallback(IPhoneDsaAttachPhotoFragmentCallback callback) {
        this.callback = callback;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    // ----
    // Camera Modules
    // ----

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        // Returns without storing the holder when the camera is not open, so a later resume would
        // have to wait for a new surface event to start the preview.
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (camera == null) {
                return;
            }
            holder = surfaceHolder;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {

        }

        // Nothing happens here; the camera is released only in onStop.
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        }
    };

    /**
     * Current zoom step (0 to 2); it is not reset on resume, while maxZoom is re-read from the
     * camera each time it is opened.
     */
    private int zoomIndex = 0;
    private int maxZoom = 0;

    private void initCameraModules() {
        // Screen short/long ratio, for example 1080/1920 = 0.5625.
        float maxRatio = (float)width / height;

        try {
            camera = Camera.open();
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

            int optimalIndex = 0;
            float optimalDifference = 1.f;

            // Chooses the preview size whose short/long ratio is closest to the screen's. Example
            // with target 0.5625: 1280x720 gives 720/1280 = 0.5625, difference 0; 640x480 gives
            // 0.75, difference 0.1875, so 1280x720 wins. Because the test is <=, a tie goes to the
            // later size, and since every ratio lies in (0, 1] any size beats the starting
            // difference of 1.
            for (int i = 0; i < sizes.size(); i++) {
                Camera.Size size = sizes.get(i);
                int w = size.width;
                int h = size.height;
                if (w > h) {
                    // Keep width value as smaller one.
                    w = size.height;
                    h = size.width;
                }
                float currentRatio = (float)w / h;
                float difference = Math.abs(maxRatio - currentRatio);

                if (difference <= optimalDifference) {
                    optimalDifference = difference;
                    optimalIndex = i;
                }
            }

            Camera.Parameters parameters = camera.getParameters();

            maxZoom = parameters.getMaxZoom();
            int w = sizes.get(optimalIndex).width;
            int h = sizes.get(optimalIndex).height;
            parameters.setPreviewSize(w, h);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (torch) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }

            camera.setParameters(parameters);
            camera.setDisplayOrientation(CameraUtils.getPortraitOrientation(getActivity(), camera));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The surface callback is registered even if the camera failed to open; surfaceCreated
        // then does nothing because camera is null.
        if (svCameraView != null) {
            SurfaceHolder dentryHolder = svCameraView.getHolder();
            if (dentryHolder != null) {
                dentryHolder.addCallback(surfaceHolderCallback);
            }
        }

        // When an earlier surfaceCreated already recorded a holder, the preview starts here
        // without waiting for that callback.
        if (holder != null && camera != null) {
            startCamera();
        }
    }

    /**
     * Binds the preview to the stored holder and starts it; callers ensure camera is non-null, and
     * an IOException is only logged.
     */
    private void startCamera() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters the surface callback, then stops and releases the camera; capturing is cleared
     * so a request still pending at release does not block Capture after reopening.
     */
    private void resetCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder dentryHolder = svCameraView.getHolder();
            if (dentryHolder != null) {
                dentryHolder.removeCallback(surfaceHolderCallback);
            }
        }

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            capturing = false;
        }
    }

    // ----
    // UI Rendering
    // ----

    private Runnable renderButtonPanelRunnable = new Runnable() {
        @Override
        public void run() {
            // Only toggles the photo-taken menu; other panel views are not changed here.
            if (photoTaken) {
                Log.d(TAG, "renderButtonPanel photoTaken=true");
                menuPhotoTaken.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "renderButtonPanel photoTaken=false");
                menuPhotoTaken.setVisibility(View.GONE);
            }
        }
    };

    private void renderButtonPanel() {
        if (!isAdded()) {
            return;
        }
        // The runnable is posted to the UI thread because renderButtonPanel is also called from
        // the picture callback.
        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private void renderDamaged() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the stored damaged list each time, so the checkbox always reflects stored
                // data rather than a local flag.
                List<String> damagedBarcodes = DsaFedExFinishSprintData.getDamagedBarcodes(getContext());
                boolean damaged = damagedBarcodes.contains(barcode);
                if (damaged) {
                    ivDamaged.setImageResource(R.drawable.check_square_60_000000);
                } else {
                    ivDamaged.setImageResource(R.drawable.square_60_000000);
                }
            }
        });
    }

    /**
     * Unlike the other render methods this runs on the calling thread; its only caller is the
     * flash click handler.
     */
    private void renderTorch() {
        if (!isAdded()) {
            return;
        }
        if (ivFlash != null) {
            if (torch) {
                ivFlash.setImageResource(R.drawable.lightbulb_outline_30_ffffff);
            } else {
                ivFlash.setImageResource(R.drawable.lightbulb_30_ffffff);
            }
        }
    }

    // ------
    // Button presses
    // ------

    /** Capture photo. */
    private void onPressCapture() {
        if (!isAdded()) {
            return;
        }

        // Ignored while a taken photo is pending, while a capture is in flight or when no camera
        // is open; the progress shown here is hidden in pictureCallback.
        if (!photoTaken && !capturing && camera != null) {
            showProgress(getString(R.string.label_loader_processing_photo));
            capturing = true;
            camera.takePicture(null, null, null, pictureCallback);
        }
    }

    // ----
    // Camera
    // ----

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            hideProgress();
            capturing = false;
            Log.d(TAG, "onPictureTaken="+(data == null ? 0 : data.length));

            photoData = data;
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

    // ----
    // Save photo
    // ----

    private void savePhotoToFile() {
        SavePhotoTask savePhotoTask = new SavePhotoTask();
        savePhotoTask.execute();
    }

    /**
     * Decodes the stored JPEG, shrinks it to a quarter on each side (4000x3000 becomes 1000x750)
     * and has ImageUtils write it under a millisecond-timestamp name with a rotation of 90; the
     * attachment and scanned label are recorded only when a non-empty path comes back.
     */
    private class SavePhotoTask extends AsyncTask<Void, Void, String> {
        private Activity activity;

        @Override
        protected void onPreExecute() {
            // The activity is captured on the UI thread before the work starts, and doInBackground
            // uses this copy as its context.
            activity = getActivity();
            showProgress(getString(R.string.label_loader_saving_photo));
        }

        @Override
        protected String doInBackground(Void... params) {
            Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/4, bmp.getHeight()/4, true);
            String filePath = ImageUtils.saveBmpToFileWithRotation(activity, bmp, System.currentTimeMillis()+".jpg", 90);
            if (filePath != null && filePath.length() > 0) {
                DsaFedExFinishSprintData.addToBarcodeAttachments(activity, barcode, filePath);
                DsaFedExFinishSprintData.addToScannedLabels(activity, barcode);
            }
            return filePath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            hideProgress();

            // The callback fires only on success, but the screen is popped with onBackPressed
            // whether or not the save worked, provided the fragment is still added.
            if (filePath != null && filePath.length() > 0) {
                if (callback != null) {
                    callback.onSavedPhoto();
                }
            }
            if (isAdded()) {
                getActivity().onBackPressed();
            }
        }
    }
}
