/*
 * Shows a live camera preview for an incident report, takes one JPEG, and saves it as a file
 * linked to the report in the local database. The camera is opened and sized to the screen in
 * onResume and released in onStop. The preview starts either there or from the surface callback,
 * whichever comes second. Capture sets photoTaken and photoData, which drive the Discard/Save
 * menu. Save decodes the bytes off the UI thread, stores a reduced rotated image, records it,
 * notifies the callback and leaves the screen.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletIncidentPhotoFragmentCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TabletIncidentPhotoFragment extends BaseFragment {
    public static final String TAG = TabletIncidentPhotoFragment.class.getSimpleName();

    private AppData appData;
    /**
     * Screen size in pixels, read once in onCreate and used only to pick the preview size whose
     * aspect ratio is closest to the screen's.
     */
    private int width;
    private int height;
    /**
     * Raw JPEG bytes from the last capture. They are set in onPictureTaken and read by Save.
     */
    private byte[] photoData;
    private boolean photoTaken;

    /**
     * Set only in surfaceCreated while a camera is open, and it stays set afterwards.
     */
    private SurfaceHolder holder;
    private Camera camera;
    private IncidentReportModel incidentReport;

    private ITabletIncidentPhotoFragmentCallback callback;

    private ViewGroup rlButtonPanel;
    private SurfaceView svCameraView;
    private ViewGroup menuPhotoTaken;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_incident_photo, null);

        rlButtonPanel = (ViewGroup)v.findViewById(R.id.rlButtonPanel);

        menuPhotoTaken = (ViewGroup)v.findViewById(R.id.menuPhotoTaken);

        svCameraView = (SurfaceView)v.findViewById(R.id.svCameraView);

        Button btnDiscard = (Button)v.findViewById(R.id.btnDiscard);
        btnDiscard.setTypeface(appData.getFontData().bold);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the preview that onPictureTaken stopped and clears the flag, so Capture
                // is accepted again and the Discard/Save menu hides.
                camera.startPreview();
                photoTaken = false;
                renderButtonPanel();
            }
        });

        Button btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setTypeface(appData.getFontData().bold);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A capture can deliver null or empty data, so Save writes nothing and shows an
                // error instead.
                if (photoData != null && photoData.length > 0) {
                    savePhotoToFile();
                } else {
                    DialogUtils.displayAlert(
                            getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_empty_photo),
                            getString(R.string.button_ok),
                            null);
                }
            }
        });

        Button btnCapture = (Button)v.findViewById(R.id.btnCapture);
        btnCapture.setTypeface(appData.getFontData().bold);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks a second capture while a photo is pending or shown, and does nothing when
                // the camera failed to open.
                if (!photoTaken && camera != null) {
                    showProgress(getString(R.string.label_loader_processing_photo));
                    // Only the JPEG callback is supplied; the shutter, raw and postview callbacks
                    // are null. The progress shown here is hidden in onPictureTaken.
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

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_incident_report_photo)));

        // The camera is reopened on every resume and released in onStop.
        initCameraModules();
    }

    @Override
    public void onStop() {
        resetCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setCallback(ITabletIncidentPhotoFragmentCallback callback) {
        this.callback = callback;
    }

    public void setIncidentReport(IncidentReportModel incidentReport) {
        this.incidentReport = incidentReport;
    }

    private void initCameraModules() {
        // A 1280x800 screen gives 1.6.
        float screenRatio = (float)width / (float)height;
        try {
            camera = Camera.open();

            List<Camera.Size> cameraSizes = camera.getParameters().getSupportedPreviewSizes();
            // Starting at 1 means a size whose ratio differs by more than 1 is never picked, and
            // index 0 is kept if none qualify. Because the check uses <=, a later size wins a tie.
            // For a 1.6 screen with 1920x1080 (diff 0.18), 1280x960 (0.27) and 1280x768 (0.07),
            // the loop picks 1280x768.
            float minRatioDiff = 1;
            int suitSizePosition = 0;

            //choose a suit resolution
            for (int i = 0; i < cameraSizes.size(); i++) {
                //get current resolution width
                int rWidth = cameraSizes.get(i).width;
                //get current resolution height
                int rHeight = cameraSizes.get(i).height;
                //current resolution ratio
                float rRatio = (float)rWidth / (float)rHeight;
                //compare it with the screen ratio
                float ratioDiff = Math.abs(screenRatio - rRatio);
                if(ratioDiff <= minRatioDiff){
                    minRatioDiff = ratioDiff;
                    suitSizePosition = i;
                }
            }

            Camera.Parameters parameters = camera.getParameters();
            int cameraWidth = cameraSizes.get(suitSizePosition).width;
            int cameraHeight = cameraSizes.get(suitSizePosition).height;
            parameters.setPreviewSize(cameraWidth, cameraHeight);
            // Any exception from opening or configuring the camera is caught below and only
            // printed, so the method continues with whatever camera value resulted.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Registers for surface events so the preview can start once the surface exists, if it is
        // not ready yet.
        if (svCameraView != null) {
            SurfaceHolder shFiller = svCameraView.getHolder();
            if (shFiller != null) {
                shFiller.addCallback(surfaceHolderCallback);
            }
        }

        // If a surface was already recorded, the preview starts right away instead of waiting for
        // surfaceCreated.
        if (holder != null && camera != null) {
            startCamera();
        }
    }

    private void startCamera() {
        try {
            // The display surface must be attached before startPreview, or there is nothing to
            // draw into.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void resetCameraModules() {
        // Unregisters first so later surface events do not try to start a released camera.
        if (svCameraView != null) {
            SurfaceHolder shFiller = svCameraView.getHolder();
            if (shFiller != null) {
                shFiller.removeCallback(surfaceHolderCallback);
            }
        }

        if (camera != null) {
            camera.stopPreview();
            camera.release();
            // Nulling the field makes the capture guard and surfaceCreated skip the camera until
            // initCameraModules opens it again.
            camera = null;
        }
    }

    private void renderButtonPanel() {
        // getActivity() is null once the fragment is detached. The UI thread hop is there because
        // this also runs from the picture callback.
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (photoTaken) {
                    Log.d(TAG, "renderButtonPanel photoTaken=true");
                    menuPhotoTaken.setVisibility(View.VISIBLE);
                } else {
                    Log.d(TAG, "renderButtonPanel photoTaken=false");
                    menuPhotoTaken.setVisibility(View.GONE);
                }
            }
        });
    }

    private void savePhotoToFile() {
        AsyncTask<Void, Void, Void> savePhotoTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.label_loader_saving_photo));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread. Decoding assumes photoData is non-null, which the
                // Save click checks.
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);

                // Quarters each side, so a 4000x3000 capture is stored as 1000x750.
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);

                // The file name is the current time in milliseconds plus .jpg, and the image is
                // rotated 90 degrees when written.
                String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() + ".jpg", 90);

                IncidentReportImageModel imageModel = new IncidentReportImageModel();
                // setIncidentReport must have been called before Save, because the report id is
                // read here.
                imageModel.incident_report_id = incidentReport.incident_report_id;
                imageModel.image_path = filePath;

                List<IncidentReportImageModel> imageModels = new ArrayList<>();
                imageModels.add(imageModel);

                // The list holds just this one image, saved through the shared database instance.
                SprintDriveDb db = SprintDriveDb.getInstance(getActivity());
                db.saveIncidentReportImages(imageModels);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the UI thread after the file and row are written.
                hideProgress();

                if (callback != null) {
                    callback.onSavedPhoto();
                }

                if (isAdded()) {
                    // Leaves the photo screen only when still attached, since getActivity() would
                    // otherwise be null.
                    getActivity().onBackPressed();
                }
            }
        };

        savePhotoTask.execute();
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface is recorded and the preview started only while a camera is open.
            // Otherwise the next initCameraModules call has no holder and waits for this callback
            // again.
            if (camera !=null) {
                TabletIncidentPhotoFragment.this.holder = holder;
                startCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    /**
     * The camera parameter shadows the field and refers to the device that took the picture.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            hideProgress();

            Log.d(TAG, "onPictureTaken=" + (data != null ? data.length : 0));
            photoData = data;

            // Stops the preview so it no longer runs behind the Discard/Save menu until Discard
            // restarts it.
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };
}
