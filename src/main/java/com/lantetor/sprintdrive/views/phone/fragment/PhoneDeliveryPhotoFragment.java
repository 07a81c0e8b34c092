/*
 * Shows a portrait camera preview, captures one JPEG, then lets the user either discard it and
 * resume the preview or save it. The camera is opened and configured in onResume and released in
 * onStop. The preview starts once both the camera and a surface holder exist, whichever comes
 * last. A capture stores the bytes in photoData and sets photoTaken, which controls whether the
 * post-capture menu is shown. Saving shrinks the image on a background task, writes it to a file,
 * attaches the path to the packs of the group passed through setGroup, and then goes back.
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
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.CameraUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.io.IOException;
import java.util.List;

public class PhoneDeliveryPhotoFragment extends BaseFragment {
    public final static String TAG = PhoneDeliveryPhotoFragment.class.getSimpleName();

    private AppData appData;

    private ViewGroup rlButtonPanel;
    private ViewGroup menuPhotoTaken;
    private SurfaceView svCameraView;
    private SurfaceHolder holder;
    /**
     * True between a capture and a discard; while true, further captures are refused and the
     * post-capture menu is visible.
     */
    private boolean photoTaken;
    /**
     * JPEG bytes from the last capture, null until the first one; Discard leaves them unchanged.
     */
    private byte[] photoData;
    /**
     * Screen size in portrait form, set in onCreate: width is always the shorter side and height
     * the longer.
     */
    private int width;
    private int height;
    private Camera camera;
    /**
     * Group whose packs receive the saved path; if it stays null, the file is still written but
     * attached to nothing.
     */
    private FinishSprintModel group;

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A surface that appears while no camera is open is not remembered, so the preview
            // waits for a later surfaceCreated.
            if (camera == null) return;
            PhoneDeliveryPhotoFragment.this.holder = holder;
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
            // Runs when the JPEG is ready: it ends the spinner started by the capture button,
            // keeps the bytes, and stops the preview until Discard restarts it.
            hideProgress();
            Log.d(TAG, "onPictureTaken=" + (data != null ? data.length : "0"));
            photoData = data;
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

    public void setGroup(FinishSprintModel group){
        this.group = group;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        // Swaps the values so the shorter side is the width in either orientation, e.g. 1920x1080
        // in landscape becomes width 1080, height 1920.
        if (width > height){
            width = height;
            height = metrics.widthPixels;
        }
        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_delivery_photo, null);

        rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
        menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);

        Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setTypeface(appData.getFontData().bold);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the preview stopped in onPictureTaken and hides the post-capture menu
                // again.
                if (camera == null) return;
                camera.startPreview();
                photoTaken = false;
                renderButtonPanel();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setTypeface(appData.getFontData().bold);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (photoData != null && photoData.length > 0) {
                    savePhotoToFile();
                } else {
                    DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error),
                            getString(R.string.error_message_empty_photo), getString(R.string.button_ok), null);
                }
            }
        });

        Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
        btnCapture.setTypeface(appData.getFontData().bold);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress shown here is hidden in pictureCallback; the fourth takePicture
                // argument is the JPEG callback, so the data arrives compressed.
                if (!photoTaken && camera != null) {
                    showProgress(getString(R.string.label_loader_processing_photo));
                    camera.takePicture(null, null, null, pictureCallback);
                }
            }
        });

        // Sets the initial menu state, which is hidden because photoTaken starts false.
        renderButtonPanel();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        appData.setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar supportActionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
        // Opens the camera on every resume; onStop releases it again.
        initCameraModules();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        resetCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        appData.setFinishingSprint(false);
        super.onStop();
    }

    private void initCameraModules() {
        // Target portrait aspect ratio, e.g. 1080/1920 = 0.5625.
        float ratio = (float) width/height;
        try{
            camera = Camera.open();
            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();

            // Choose the preview size whose portrait aspect ratio is closest to the screen's
            float diff = 1;
            int currentId = 0;
            for(int i = 0; i<previewSizes.size();i++){
                int currentWidth = previewSizes.get(i).width;
                int currentHeight = previewSizes.get(i).height;
                if(currentWidth > currentHeight) {
                    currentWidth = currentHeight;
                    currentHeight = previewSizes.get(i).width;
                }
                float currentRatio = (float)currentWidth/currentHeight;
                float currentDiff = Math.abs(ratio - currentRatio);
                // Every portrait ratio lies in (0, 1], so every size passes the first check
                // against diff = 1, and with <= a later size with an equal difference replaces an
                // earlier one. E.g. at ratio 0.5625, 1920x1080 gives 0.5625 (diff 0) and beats
                // 640x480 at 0.75 (diff 0.1875).
                if(currentDiff <= diff){
                    currentId = i;
                    diff = currentDiff;
                }
            }

            Camera.Parameters param = camera.getParameters();

            // The size is set as the camera listed it, not in the swapped portrait form used only
            // for comparing.
            int bestWidth = previewSizes.get(currentId).width;
            int bestHeight = previewSizes.get(currentId).height;
            param.setPreviewSize(bestWidth, bestHeight);
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(param);
            camera.setDisplayOrientation(CameraUtils.getPortraitOrientation(getActivity(), camera));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                // Registered on every resume and removed again in resetCameraModules, so the two
                // calls stay paired.
                sh.addCallback(surfaceHolderCallback);
            }
        }
        // holder is set only by surfaceCreated, so this starts the preview for a surface received
        // before this resume.
        if (holder != null && camera != null) {
            startCamera();
        }
    }

    /**
     * Binds the preview to the stored holder and starts it; both callers check that camera is
     * non-null first.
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
     * Unhooks the surface callback before releasing, so surfaceCreated cannot reach a released
     * camera. Clearing camera makes the next resume open it anew.
     */
    private void resetCameraModules() {
        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Changes view visibility, so it must run on the UI thread, which renderButtonPanel arranges.
     */
    private Runnable renderButtonPanelRunnable = new Runnable() {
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
    };

    private void renderButtonPanel() {
        // Skipped when the fragment is detached, since pictureCallback can fire late and
        // getActivity() would then give no activity.
        if (!isAdded()) return;
        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private void savePhotoToFile() {
        // Decoding and writing run off the UI thread; the progress shown in onPreExecute is hidden
        // in onPostExecute.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.label_loader_saving_photo));
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Decodes the full JPEG, then scales each side to a quarter with integer division,
                // e.g. 4000x3000 becomes 1000x750.
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/4,bmp.getHeight()/4, true);
                // Writes the file with a 90-degree rotation under a name made from the current
                // time in milliseconds.
                String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp,
                        System.currentTimeMillis() + ".jpg", 90);
                if (group != null) {
                    // Each pack gets the same path as its photo and at the front of its photos
                    // list, because both branches insert at index 0. Every pack must be a
                    // FinishSprintDeliveryGroupItemModel, as the cast requires.
                    for (FinishSprintGroupItemModel item : group.packs) {
                        ((FinishSprintDeliveryGroupItemModel) item).photo = filePath;

                        if(((FinishSprintDeliveryGroupItemModel) item).photos.size() > 0){
                            ((FinishSprintDeliveryGroupItemModel) item).photos.add(0, filePath);
                        }else{
                            ((FinishSprintDeliveryGroupItemModel) item).photos.add(filePath);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgress();
                // Leaves the screen only if the fragment is still attached, since the task can
                // finish after it is gone.
                if (isAdded()) {
                    getActivity().onBackPressed();
                }
            }
        };
        task.execute();
    }
}
