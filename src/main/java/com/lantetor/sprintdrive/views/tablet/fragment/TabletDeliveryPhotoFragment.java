/*
 * Shows a live camera preview, lets the user capture one still, and then either discard it or save
 * it as a scaled, rotated JPEG whose path is written onto every pack of the assigned group before
 * navigating back. onResume opens and configures the camera and registers a surface callback.
 * Preview starts at once if a holder was already recorded, otherwise when the surface is created.
 * A capture stores the JPEG bytes and sets photoTaken, which the button-panel runnable reads to
 * show or hide the post-capture menu. onStop unregisters the callback and releases the camera, so
 * every resume reopens it.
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
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.io.IOException;
import java.util.List;

public class TabletDeliveryPhotoFragment extends BaseFragment {
    public static final String TAG = TabletDeliveryPhotoFragment.class.getSimpleName();

    private AppData appData;

    private ViewGroup menuPhotoTaken;
    private ViewGroup rlButtonPanel;
    private SurfaceView svCameraView;

    /**
     * Screen size in pixels, read once in onCreate; used as the target when scoring preview sizes.
     */
    private int width, height;
    /**
     * True between a capture and a discard; blocks new captures and decides whether menuPhotoTaken
     * is visible.
     */
    private boolean photoTaken;

    private Camera camera;
    /**
     * Assigned only in surfaceCreated and kept across stop and resume, so initCameraModules can
     * restart the preview on a holder it already knows.
     */
    private SurfaceHolder holder;
    /**
     * JPEG bytes from the last capture, delivered by pictureCallback in the jpeg slot of
     * takePicture.
     */
    private byte[] photoData;

    /**
     * Set through setGroup; when null the photo is still saved but no pack receives its path.
     */
    private FinishSprintModel group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tablet_delivery_photo, null);
        rlButtonPanel = (ViewGroup) v.findViewById(R.id.rlButtonPanel);
        menuPhotoTaken = (ViewGroup) v.findViewById(R.id.menuPhotoTaken);
        svCameraView = (SurfaceView) v.findViewById(R.id.svCameraView);
        Button btnDiscard = (Button) v.findViewById(R.id.btnDiscard);
        btnDiscard.setTypeface(appData.getFontData().bold);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // onPictureTaken stopped the preview, so discarding has to restart it before the
                // user can aim again.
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
            @Override public void onClick(View v) {
                // photoData is null until the first capture, so Save before any photo shows an
                // alert instead of saving.
                if (photoData != null && photoData.length > 0) {
                    savePhotoToFile();
                } else {
                    DialogUtils.displayAlert(getActivity(),
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_empty_photo),
                            getString(R.string.button_ok),
                            null
                    );
                }
            }
        });
        Button btnCapture = (Button) v.findViewById(R.id.btnCapture);
        btnCapture.setTypeface(appData.getFontData().bold);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Ignores taps while a photo awaits review or when the camera failed to open; the
                // progress shown here is hidden again in pictureCallback.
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
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
        // Opened on every resume and paired with the release in onStop, because a released Camera
        // cannot be reused.
        initCameraModules();
    }

    @Override
    public void onStop() {
        resetCameraModules();
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    public void setGroup(FinishSprintModel group) {
        this.group = group;
    }

    /**
     * Any exception while opening or configuring is only logged; if Camera.open itself fails,
     * camera stays null and the capture and start paths skip camera work.
     */
    private void initCameraModules() {
        Log.d(TAG, "initCameraModules");
        try {
            camera = Camera.open();
            float targetRatio = (float) width / height;
            List<Camera.Size> cameraSizes = camera.getParameters().getSupportedPreviewSizes();
            // Starting at zero means only a positive score replaces the default, so index 0 is
            // used when no size scores above zero.
            float bestScore = 0.0f;
            int bestIndex = 0;
            // The screen diagonal normalises the distance, and maxRatio equals targetRatio, so
            // each part scores 1 for a perfect match and can fall below 0 when far off.
            double maxDist = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
            double maxRatio = Math.sqrt(Math.pow(targetRatio, 2));
            Log.d(TAG,
                    "targetSize=" + width + ", " + height + ", targetRatio=" + targetRatio + ", max_dist="
                            + maxDist + ", max_ratio=" + maxRatio);
            // Pick the preview size closest to the screen in both size and aspect ratio
            for (int i = 0; i < cameraSizes.size(); i++) {
                Camera.Size size = cameraSizes.get(i);
                int previewWidth = size.width;
                int previewHeight = size.height;
                float currentRatio = (float) previewWidth / previewHeight;
                double dist = Math.sqrt(Math.pow(previewWidth - width, 2) + Math.pow(previewHeight - height, 2));
                double distScore = (maxDist - dist) / maxDist;
                float cRatio = (float) Math.sqrt(Math.pow(currentRatio - targetRatio, 2));
                float ratioScore = (float) ((maxRatio - cRatio) / maxRatio);
                // Equal weights: on a 1280x800 screen (ratio 1.6, diagonal about 1509), 1280x720
                // scores 0.5*0.889+0.5*0.947 = 0.918, while 1920x1080 scores 0.5*0.889+0.5*0.537 =
                // 0.713, so 1280x720 wins.
                float currentScore = (float) (0.5f * ratioScore + 0.5 * distScore);
                Log.d(TAG, "index=" + i + " previewWidth=" + previewWidth + "," + previewHeight + ", currentRatio=" + currentRatio +
                        ", ratioScore=" + ratioScore + ", distScore=" + distScore + ", currentScore=" + currentScore);
                if (currentScore > bestScore) {
                    bestScore = currentScore;
                    bestIndex = i;
                }
            }
            int bestWidth = cameraSizes.get(bestIndex).width;
            int bestHeight = cameraSizes.get(bestIndex).height;
            Log.d(TAG, "bestIndex=" + bestIndex + ", bestWidth=" + bestWidth + ", bestHeight=" + bestHeight);
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(bestWidth, bestHeight);
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (svCameraView != null) {
            SurfaceHolder sh = svCameraView.getHolder();
            if (sh != null) {
                // Added here and removed in resetCameraModules, so at most one registration exists
                // at a time.
                sh.addCallback(surfaceHolderCallback);
            }
        }
        // When an earlier surfaceCreated already recorded a holder, the preview starts now instead
        // of waiting for another callback.
        if (holder != null && camera != null) {
            startCamera();
        }
    }

    /**
     * Requires a non-null camera and holder; a failure to attach the display is only logged.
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
     * The callback is removed before release so surfaceCreated cannot start a released camera, and
     * camera is nulled so the null guards elsewhere see it is gone.
     */
    private void resetCameraModules() {
        if (svCameraView != null) {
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
     * Skips the update once the fragment is detached, when getActivity may be null, and posts to
     * the UI thread because camera callbacks also call this.
     */
    private void renderButtonPanel() {
        if (!isAdded()) {
            return;
        }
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
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                // Each side is divided by 4, so a 3264x2448 capture becomes 816x612, a sixteenth
                // of the pixels.
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
                // The file name comes from the current time in milliseconds, and the image is
                // saved with a 90-degree rotation.
                String filePath = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() + ".jpg", 90);
                if (group != null) {
                    // Each pack is cast to the delivery item type and every one receives the same
                    // file path.
                    for (FinishSprintGroupItemModel item : group.packs) {
                        ((FinishSprintDeliveryGroupItemModel) item).photo = filePath;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgress();
                if (getActivity() != null) {
                    // Leaves the screen once saving finishes, but only if the fragment still has
                    // an activity.
                    getActivity().onBackPressed();
                }
            }
        };
        savePhotoTask.execute();
    }

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // With no open camera the holder is not recorded, so a later resume waits for a fresh
            // surfaceCreated.
            if (camera == null) {
                return;
            }
            TabletDeliveryPhotoFragment.this.holder = holder;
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
            hideProgress();
            Log.d(TAG, "onPictureTaken=" + (data == null ? 0 : data.length));
            photoData = data;
            // The preview stays stopped until Discard restarts it.
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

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
}
