/*
 * Shows a live camera preview for an incident report, lets the user capture one still photo, and
 * then either discard it and go back to the preview or save it. The camera is opened and set up in
 * onResume through initCameraModules and released in onStop. The surface callback and
 * initCameraModules each call startCamera, so the preview starts once both a surface and an open
 * camera exist, whichever comes second. takePicture's JPEG callback stores the bytes, sets
 * photoTaken and shows the post-capture menu. Saving runs on a background task that writes a
 * scaled file and a database row for incidentReport, then notifies the callback and leaves the
 * screen.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.IncidentReportImageModel;
import com.lantetor.sprintdrive.models.IncidentReportModel;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneIncidentPhotoFragmentCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhoneIncidentPhotoFragment extends BaseFragment {

    public static final String TAG = PhoneIncidentPhotoFragment.class.getSimpleName();
    
    private IPhoneIncidentPhotoFragmentCallback callback;
    private AppData appData;

    /**
     * Screen size in pixels, swapped in onCreate so that width is the shorter side; it is used
     * only to get the target aspect ratio when choosing a preview size.
     */
    private int width;
    private int height;

    private SurfaceView svCameraView;
    private ViewGroup rlButtonPanel;
    private ViewGroup menuPhotoTaken;

    private Camera camera;
    private SurfaceHolder holder;
    /**
     * True from a finished capture until Discard; it blocks further captures and decides whether
     * menuPhotoTaken is visible.
     */
    private boolean photoTaken;

    private byte[] photoData;
    private IncidentReportModel incidentReport;

    /**
     * Must be set before Save is pressed, because the save task reads its incident_report_id.
     */
    public void setIncidentReport(IncidentReportModel incidentReport) {
        this.incidentReport = incidentReport;
    }

    public void setCallback(IPhoneIncidentPhotoFragmentCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;

        // treat the screen as portrait
        if (width > height) {
            // The original widthPixels is read again because width has just been overwritten; for
            // example, 1920x1080 becomes width 1080 and height 1920.
            width = height;
            height = displayMetrics.widthPixels;
        }
        
        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_incident_photo, null);
        rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
        menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setTypeface(appData.getFontData().bold);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onPictureTaken stopped the preview, so Discard has to restart it; camera is null
                // when opening failed or after onStop.
                if (camera != null) {
                    camera.startPreview();
                }
                photoTaken = false;
                renderButtonPanel();
            }
        });
        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setTypeface(appData.getFontData().bold);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs non-empty capture bytes; otherwise only an alert is shown and
                // nothing is written.
                if (photoData != null && photoData.length > 0) {
                    savePhotoToFile();
                } else {
                    DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_empty_photo), getString(R.string.button_ok), null);
                }
            }
        });
        Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
        btnCapture.setTypeface(appData.getFontData().bold);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The guard stops a second takePicture while a photo is held; the progress shown
                // here is hidden in onPictureTaken. Only the JPEG callback slot is filled, so the
                // data received there is JPEG-encoded.
                if (!photoTaken && camera != null) {
                    showProgress(getString(R.string.label_loader_processing_photo));
                    camera.takePicture(null, null, null, pictureCallback);
                }
            }
        });
        renderButtonPanel();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_incident_report_photo)));
        // The camera is opened again on every resume because onStop releases it.
        initCameraModules();
    }

    @Override
    public void onStop() {
        // Removing the surface callback matters because initCameraModules adds it again on each
        // resume; releasing the camera frees it for other apps.
        resetCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    private void initCameraModules() {
        // The ratio is at most 1 because width is the shorter side.
        float ratio = (float) width / height;
        try {
            camera = Camera.open();
            // pick the preview size whose aspect ratio is closest to the screen's
            List<Camera.Size> pictureSizes = camera.getParameters().getSupportedPreviewSizes();
            // Both ratios lie in (0, 1], so every difference is below the starting bestMatch of 1
            // and every size can win; with <=, a later size with an equal difference replaces an
            // earlier one. Example: screen 1080x1920 gives 0.5625; preview 1920x1080 gives 0.5625
            // (difference 0) and beats 640x480 at 0.75 (difference 0.1875).
            float bestMatch = 1;
            int bestIndex = 0;
            for (int i = 0; i < pictureSizes.size(); i++) {
                Camera.Size size = pictureSizes.get(i);
                int w = size.width;
                int h = size.height;
                // compare in portrait orientation
                if (w > h) {
                    w = h;
                    h = size.width;
                }
                float tRatio = (float) w / h;
                float diff = Math.abs(ratio - tRatio);
                if (diff <= bestMatch) {
                    bestMatch = diff;
                    bestIndex = i;
                }
            }
            Camera.Parameters parameters = camera.getParameters();
            // The chosen size is set in the camera's own orientation, not the swapped portrait
            // values used for comparison.
            int bestWidth = pictureSizes.get(bestIndex).width;
            int bestHeight = pictureSizes.get(bestIndex).height;
            parameters.setPreviewSize(bestWidth, bestHeight);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            parameters.setRotation(90);
            Log.d(TAG, "bestIndex=" + bestIndex + ", bestWidth=" + bestWidth + ", bestHeight=" + bestHeight);
            camera.setParameters(parameters);
            camera.setDisplayOrientation(CameraUtils.getPortraitOrientation(getActivity(), camera));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.addCallback(surfaceHolderCallback);
            }
        }
        // holder is set only by surfaceCreated; when it is already known, the preview starts here
        // instead of waiting for another surfaceCreated.
        if (holder != null && camera != null) {
            startCamera();
        }
    }

    /**
     * Caller must ensure camera is non-null; if setPreviewDisplay throws IOException, startPreview
     * is skipped and the error is only printed.
     */
    private void startCamera() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void resetCameraModules() {
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }
        if (camera != null) {
            // The field is nulled after release so that the null checks elsewhere treat the camera
            // as gone.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // When the camera failed to open, the holder is not recorded, so initCameraModules
            // cannot start a preview on this surface later.
            if (camera == null) {
                return;
            }
            PhoneIncidentPhotoFragment.this.holder = holder;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // no op
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // no op
        }
    };


    /**
     * The camera parameter shadows the field; the preview stays stopped until Discard restarts it.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            hideProgress();
            Log.d(TAG, "onPictureTaken=" + (data != null ? data.length : 0));
            photoData = data;
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

    /**
     * isAdded keeps getActivity from being used after the fragment has been detached, for example
     * when a picture callback arrives late.
     */
    private void renderButtonPanel() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private Runnable renderButtonPanelRunnable = new Runnable() {

        @Override
        public void run() {
            // Only menuPhotoTaken is toggled; rlButtonPanel is looked up but its visibility is
            // never changed here.
            if (photoTaken) {
                Log.d(TAG, "renderButtonPanel photoTaken=true");
                menuPhotoTaken.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "renderButtonPanel photoTaken=false");
                menuPhotoTaken.setVisibility(View.GONE);
            }
        }
    };

    private void savePhotoToFile() {
        AsyncTask<Void, Void, Void> savePhotoTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.label_loader_saving_photo));
            }

            @Override
            protected Void doInBackground(Void... params) {
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                // Each side is cut to a quarter, so 4000x3000 becomes 1000x750, one sixteenth of
                // the pixels. The file is named after the current milliseconds and written with a
                // 90-degree rotation.
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
                String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() + ".jpg", 90);
                IncidentReportImageModel imageModel = new IncidentReportImageModel();
                imageModel.incident_report_id = incidentReport.incident_report_id;
                imageModel.image_path = filePath;
                // The database call takes a list, so the single image is wrapped in one.
                List<IncidentReportImageModel> imageModels = new ArrayList<IncidentReportImageModel>();
                imageModels.add(imageModel);
                SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
                db.saveIncidentReportImages(imageModels);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // This runs on the main thread after the row is stored. The callback is told
                // first, then the screen is left by simulating Back if the fragment still has an
                // activity.
                hideProgress();
                if (callback != null) {
                    callback.onSavedPhoto();
                }
                if (PhoneIncidentPhotoFragment.this.getActivity() != null) {
                    PhoneIncidentPhotoFragment.this.getActivity().onBackPressed();
                }
            }
        };
        savePhotoTask.execute();
    }
}
