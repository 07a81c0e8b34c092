/*
 * Camera capture screen that adds one photo to the shared no-scan photo list. onResume opens the
 * camera and picks the preview size whose aspect ratio is closest to the display's landscape
 * ratio. It starts the preview once a surface holder is known, and onStop stops and releases the
 * camera. Capture sets photoTaken through the picture callback. That reveals the Save/Discard
 * menu; Discard restarts the preview. Save runs SavePhotoTask, which decodes, scales and writes
 * the JPEG, puts its path at the front of data.photos_path and pops back.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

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
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.NoScanFinishSprintFragmentDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.io.IOException;
import java.util.List;

public class PhoneNoScanFinishSprintPhotoFragment extends BaseFragment {
    public static final String TAG = PhoneNoScanFinishSprintPhotoFragment.class.getSimpleName();
    private static final String STATE_PACK = "pack";
    private static final String STATE_DATA = "data";

    private PackageDataModel pack;
    private NoScanFinishSprintFragmentDataModel data;

    private Camera camera;

    private SurfaceView svCameraView;

    private ViewGroup menuPhotoTaken;
    private ViewGroup rlButtonPanel;
    private int width;
    private int height;

    /**
     * The surface callback is registered on every resume and removed on every stop, so only one
     * registration is active at a time.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // If the camera failed to open, the holder is not stored, so no preview is started
            // later either.
            if(camera == null) {
                return;
            }

            // The holder is kept so that a later initCameraModules can start the preview directly,
            // in case the surface already exists and surfaceCreated does not fire again.
            PhoneNoScanFinishSprintPhotoFragment.this.holder = holder;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }
    };
    private SurfaceHolder holder;

    private boolean photoTaken;
    private byte[] photoData;

    /**
     * The callback can run off the UI thread, so the menu update goes through renderButtonPanel,
     * which posts to the UI thread.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            hideProgress();

            int length = 0;
            if(data != null) {
                length = data.length;
            }
            Log.d(TAG, "onPictureTaken=" + length);

            // The bytes are kept until Save, which rejects null or empty data with an alert.
            photoData = data;

            // Stopping the preview freezes the screen on the capture; Discard calls startPreview
            // to resume it.
            camera.stopPreview();

            photoTaken = true;

            renderButtonPanel();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        // Keep the longer side of the display as the width
        if(width < height) {
            // For example, a 1080x1920 portrait display becomes width 1920 and height 1080, a
            // ratio of about 1.78.
            width = height;
            height = displayMetrics.widthPixels;
        }

        // Captured bytes are not part of the saved state, so a recreated fragment starts with no
        // photo taken.
        photoTaken = false;
        if (savedInstanceState != null) {
            pack = new Gson().fromJson(savedInstanceState.getString(STATE_PACK), PackageDataModel.class);
            data = savedInstanceState.getParcelable(STATE_DATA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PACK, new Gson().toJson(pack));
        outState.putParcelable(STATE_DATA, data);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_no_scan_finish_sprint_photo, null);

        rlButtonPanel = (ViewGroup)v.findViewById(R.id.rlButtonPanel);
        menuPhotoTaken = (ViewGroup)v.findViewById(R.id.menuPhotoTaken);
        svCameraView = (SurfaceView)v.findViewById(R.id.svCameraView);

        Button btnDiscard = (Button)v.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(camera != null) {
                    camera.startPreview();
                }
                photoTaken = false;
                renderButtonPanel();
            }
        });

        Button btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(photoData == null || photoData.length <= 0) {
                    DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error),
                            getString(R.string.error_message_empty_photo), getString(R.string.button_ok), null);
                } else {
                    savePhotoToFile();
                }
            }
        });

        Button btnCapture = (Button)v.findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a second picture is blocked while a photo is shown or when no camera is
                // open. The progress shown here is hidden in pictureCallback.
                if(!photoTaken && camera != null) {
                    showProgress(getString(R.string.label_loader_processing_photo));
                    camera.takePicture(null, null, null, pictureCallback);
                }
            }
        });

        // The first render hides the menu, because photoTaken is false until a picture arrives.
        renderButtonPanel();

        FontUtils.setTypeFaceForViews(new TextView[] {}, new TextView[] {btnDiscard, btnSave, btnCapture},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        AppData.getInstance().setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        if(pack.action_type.equalsIgnoreCase("pickup")) {
            actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_pickup)));
        } else {
            actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
        }

        initCameraModules();
    }

    @Override
    public void onStop() {
        resetCameraModules();

        setActionBarDrawerToggleIndicatorEnabled(true);

        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setPack(PackageDataModel pack) {
        this.pack = pack;
    }

    public void setData(NoScanFinishSprintFragmentDataModel data) {
        this.data = data;
    }

    private void initCameraModules() {
        // This is the display's landscape ratio, because onCreate made width the longer side.
        float ratio = (float)width / (float)height;
        try {
            camera = Camera.open();

            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
            int previewSize = 0;
            // Starting minDiff at 1 lets any size within 1.0 of the target ratio win. The <= means
            // a later size wins a tie. If no size is that close, index 0 is used. For example,
            // with a target of 1.78, 1280x720 (diff 0) beats 640x480 (diff 0.44).
            float currentDiff, minDiff = 1;
            for(int i = 0; i < previewSizes.size(); i++) {
                Camera.Size size = previewSizes.get(i);
                float tRatio = (float)size.width / (float)size.height;
                currentDiff = Math.abs(ratio - tRatio);
                if(currentDiff <= minDiff) {
                    minDiff = currentDiff;
                    previewSize = i;
                }
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(previewSizes.get(previewSize).width, previewSizes.get(previewSize).height);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);

            // Rotates the preview by 90 degrees for display. The saved bitmap is rotated by the
            // same 90 degrees in SavePhotoTask.
            camera.setDisplayOrientation(90);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null) {
                sh.addCallback(surfaceHolderCallback);
            }
        }

        // This covers resumes after the surface was already created; on the first resume the
        // surface callback starts the preview instead.
        if(holder != null) {
            startCamera();
        }
    }

    private void startCamera() {
        if(camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch(IOException ex) {
            ex.printStackTrace();
        }
    }

    private void resetCameraModules() {
        if(svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if(sh != null) {
                sh.removeCallback(surfaceHolderCallback);
            }
        }

        // The camera is released on every stop and set to null, so it is opened again on the next
        // resume.
        if(camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void renderButtonPanel() {
        // This avoids calling getActivity on a detached fragment, for example when the picture
        // callback arrives late.
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private Runnable renderButtonPanelRunnable = new Runnable() {
        @Override
        public void run() {
            if(photoTaken) {
                Log.d(TAG, "renderButtonPanel photoTaken=true");
                menuPhotoTaken.setVisibility(View.VISIBLE);
            } else {
                Log.d(TAG, "renderButtonPanel photoTaken=false");
                menuPhotoTaken.setVisibility(View.GONE);
            }
        }
    };

    private void savePhotoToFile() {
        SavePhotoTask savePhotoTask = new SavePhotoTask();
        savePhotoTask.execute();
    }

    private class SavePhotoTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showProgress(getString(R.string.label_loader_saving_photo));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Decoding and scaling run on the background thread, away from the UI thread.
            Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            // Scale the photo down to a quarter of its width and height
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
            // Files are named by the current milliseconds. The bitmap is written with a 90-degree
            // rotation, matching the preview orientation.
            String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() +
                    ".jpg", 90);

            // Both branches leave the new path as the only or the first entry, so the newest photo
            // comes first. If data was never set, the file is written but its path is not
            // recorded.
            if(data != null) {
                if(data.photos_path.size() > 0) {
                    data.photos_path.add(0, new String(filePath));
                } else {
                    data.photos_path.add(new String(filePath));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            hideProgress();

            // Returns to the previous screen once the file is written and recorded.
            getActivity().onBackPressed();
        }
    }
}
