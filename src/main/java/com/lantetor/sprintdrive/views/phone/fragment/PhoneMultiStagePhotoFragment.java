/*
 * Runs a full-screen camera preview, captures one JPEG, and on save writes a downscaled, rotated
 * copy to a file, recording its path in the shared multi-stage model before leaving the screen.
 * onResume opens and configures the camera and hooks the surface callback, and onStop removes the
 * callback and releases the camera, so the camera is only held while the screen is in the
 * foreground. A capture runs from the capture button to pictureCallback, which stores the bytes
 * and freezes the preview. The photoTaken and capturing flags decide which buttons act and whether
 * the save/discard menu is shown.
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.io.IOException;
import java.util.List;

public class PhoneMultiStagePhotoFragment extends BaseFragment {

    public static final String TAG = PhoneMultiStagePhotoFragment.class.getSimpleName();

    private ViewGroup rlButtonPanel, menuPhotoTaken;

    private SurfaceView svCameraView;
    private SurfaceHolder holder;
    private Camera camera;

    /**
     * Display size with width forced to the longer side, so width / height is the landscape aspect
     * ratio used to match preview sizes.
     */
    private int width, height;
    /**
     * JPEG bytes from the most recent capture; discarding a photo does not clear them, but the
     * next capture overwrites them.
     */
    private byte[] photoData;
    private boolean photoTaken;
    /**
     * True from takePicture until pictureCallback runs, so repeated taps cannot start a second
     * capture.
     */
    private boolean capturing;

    private MultiStageDataModel multiStageData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        width = dm.widthPixels;
        height = dm.heightPixels;
        // Swaps to landscape order: a 1080x1920 portrait screen becomes width 1920, height 1080.
        if (width < height) {
            width = height;
            height = dm.widthPixels;
        }

        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_multi_stage_photo, null);

        rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
        menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarting the preview undoes the stopPreview done in pictureCallback, so the
                // user can shoot again.
                if (camera != null)
                    camera.startPreview();
                photoTaken = false;
                renderButtonPanel();
            }
        });
        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(photoData != null && photoData.length > 0)
                    savePhotoToFile();
                else {

                    DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_empty_photo), getString(R.string.button_ok), null);
                }
            }
        });
        Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // takePicture is only issued when no photo is pending review, the camera opened,
                // and no capture is in flight.
                if (!photoTaken && camera != null && !capturing) {
                    capturing = true;
                    showProgress(getString(R.string.label_loader_processing_photo));
                    // Only the JPEG callback (the fourth argument) is set, so pictureCallback
                    // receives compressed image bytes.
                    camera.takePicture(null, null, null, pictureCallback);
                }
            }
        });

        renderButtonPanel();

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnDiscard, btnSave, btnCapture}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the app-wide finishing-sprint flag while this screen is in front; onStop clears it
        // again.
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
        initCameraModules();
    }

    @Override
    public void onStop() {
        resetCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setMultiStageData(MultiStageDataModel multiStageData) {
        this.multiStageData = multiStageData;
    }

    private void initCameraModules() {

        // Target aspect ratio, for example 1920 / 1080 ≈ 1.778.
        float pictureWidth = ((float) width / (float) height);

        try {
            camera = Camera.open();
            List<Camera.Size> listSize = camera.getParameters().getSupportedPreviewSizes();

            // Picks the preview size whose aspect ratio is closest to the screen's. Because diff
            // starts at 1, a size off by more than 1 is never chosen and index stays 0. Ties go to
            // the later entry because of <=. Example: 640x480 (1.333, off by 0.444) loses to
            // 1280x720 (1.778, off by 0).
            int index = 0;
            float diff = 1;
            for (int i = 0; i < listSize.size(); i++) {
                int listSizeWidth = listSize.get(i).width;
                int listSizeHeight = listSize.get(i).height;
                float tmpDiff = pictureWidth - ((float) listSizeWidth / (float) listSizeHeight);
                tmpDiff = Math.abs(tmpDiff);
                if (tmpDiff <= diff) {
                    diff = tmpDiff;
                    index = i;
                }
            }
            Camera.Parameters param = camera.getParameters();

            // A supported preview size is applied as the preview size. If setParameters rejects it,
            // the exception is caught below and the rest of this block is skipped.
            int windowWidth = listSize.get(index).width;
            int windowHeight = listSize.get(index).height;
            param.setPreviewSize(windowWidth, windowHeight);

            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(param);
            // Rotates the preview by 90 degrees to match the portrait layout; saved photos are
            // rotated to match in savePhotoToFile.
            camera.setDisplayOrientation(90);

        } catch (Exception ex) {
            // If Camera.open itself throws, camera stays null and the surface callback and
            // startCamera are then skipped by their null checks.
            ex.printStackTrace();
        }

        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null)
                sh.addCallback(surfaceHolderCallback);
        }
        // When the surface still exists from an earlier visit, surfaceCreated will not fire again,
        // so the preview is started here directly.
        if (holder != null && camera != null && holder.getSurface().isValid())
            startCamera();
    }

    /**
     * Needs a non-null camera and holder; binds the preview to the surface before starting it.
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
        // The callback is removed first so a later surfaceCreated cannot touch a camera that is
        // about to be released.
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null)
                sh.removeCallback(surfaceHolderCallback);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            // The pending picture callback goes away with the released camera, so the in-flight
            // flag is reset here or capture would stay blocked.
            capturing = false;
        }
    }

    private void renderButtonPanel() {
        // pictureCallback can arrive after the fragment is detached, when getActivity() would be
        // null.
        if (!isAdded())
            return;

        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private void savePhotoToFile() {
        AsyncTask<Void, Void, Void> savePhotoTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.label_loader_saving_photo));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Decodes the JPEG and scales each side to a quarter, for example 4000x3000
                // becomes 1000x750. The file name comes from the current time in milliseconds, and
                // the image is saved with a 90-degree rotation.
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
                String photoPath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() + ".jpg", 90);

                if (multiStageData != null){
                    multiStageData.photo_done = true;
                    multiStageData.photo_path = new String(photoPath);
                    // Both branches put the new path at the front of photos_path, so the newest
                    // photo comes first.
                    if(multiStageData.photos_path.size() > 0){
                        multiStageData.photos_path.add(0, new String(photoPath));
                    }else{
                        multiStageData.photos_path.add(new String(photoPath));
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgress();
                // Leaves the screen only if the fragment is still attached when the save finishes.
                if (getActivity() != null)
                    getActivity().onBackPressed();
            }
        };

        savePhotoTask.execute();
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Without an opened camera the holder is not stored, so initCameraModules will not
            // start a preview with it later.
            if (camera == null)
                return;
            PhoneMultiStagePhotoFragment.this.holder = holder;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Freezes the preview on the captured frame and switches the panel to the save/discard
            // menu.
            hideProgress();
            capturing = false;

            Log.d(TAG, "onPictureTaken=" + (data != null ? data.length : 0));
            photoData = data;
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

    private Runnable renderButtonPanelRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the UI thread; the save/discard menu is visible only while a captured photo
            // awaits a decision.
            if (photoTaken) {
                Log.d(TAG, "renderButtonPanel photoTaken=true");
                menuPhotoTaken.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "renderButtonPanel photoTaken=false");
                menuPhotoTaken.setVisibility(View.GONE);
            }
        }
    };
}
