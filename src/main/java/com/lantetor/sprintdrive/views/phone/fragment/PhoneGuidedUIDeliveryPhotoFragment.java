/*
 * Runs the photo step of a guided delivery: it shows a live camera preview, lets the driver
 * capture, discard and keep a photo, saves a scaled copy, and attaches the file path to every
 * delivery item. The camera is opened in onResume and released in onStop. The surface callback
 * starts the preview once a drawing surface exists. The picture callback, the three buttons and
 * the render runnable all share photoTaken and photoData. After saving, control moves to the
 * signature step, the identification step or the pickup scan, or the delivered logs are written at
 * once. The delivery group must be set before the fragment is shown, because rendering and routing
 * read deliveryGroup.packs.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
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
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PhoneGuidedUIDeliveryPhotoFragment extends BaseFragment {
    public static final String TAG = PhoneGuidedUIDeliveryPhotoFragment.class.getSimpleName();

    private ViewGroup rlButtonPanel;
    private ViewGroup menuPhotoTaken;
    private SurfaceView svCameraView;
    private Button btnSave;

    private IPhoneFinishSprintFragmentCallback callback;
    private FinishSprintModel deliveryGroup;
    private FinishSprintModel pickupGroup;
    /**
     * Items that already have a delivered log, so that running saveDeliveries again on this
     * instance skips them instead of writing duplicate logs.
     */
    private HashSet<FinishSprintGroupItemModel> savedDeliveries = new HashSet<>();

    /**
     * Screen size with the longer side always stored in width (see onCreate); used only to pick a
     * preview size.
     */
    private int width;
    private int height;
    private Camera camera;
    private SurfaceHolder holder;
    private boolean photoTaken;
    /**
     * JPEG bytes from the last capture, written by pictureCallback and read by the Save button and
     * the background save.
     */
    private byte[] photoData;

    /**
     * surfaceCreated keeps the holder in the field and starts the preview; if the camera failed to
     * open, it returns without storing the holder.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            if (camera == null)
                return;
            holder = surfaceHolder;
            startCamera();
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int surfaceWidth, int surfaceHeight) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
    };

    /**
     * Called by takePicture as the JPEG callback. It hides the progress that the Capture button
     * showed, then stops the preview so the captured frame stays on screen while the driver
     * chooses Discard or Save.
     */
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera camera) {
            hideProgress();

            int dataLength = 0;
            if (null != data)
                dataLength = data.length;
            Log.d(TAG, "onPictureTaken=" + dataLength);
            photoData = data;
            camera.stopPreview();
            photoTaken = true;
            renderButtonPanel();
        }
    };

    /**
     * Shows the post-capture menu only after a photo exists. The Save label reads Send unless a
     * signature or an ID is required, in which case it reads Next, matching the routing in
     * onPostExecute.
     */
    private Runnable renderButtonPanelRunnable = new Runnable() {
        @Override
        public void run() {
            if (photoTaken) {
                Log.d(TAG, "renderButtonPanel photoTaken=true");
                menuPhotoTaken.setVisibility(View.VISIBLE);
                btnSave.setText(getString(R.string.button_all_caps_send));
                if (PackageDataUtil.isSignatureRequired(getContext(), deliveryGroup.packs)) {
                    btnSave.setText(getString(R.string.button_all_caps_next));
                } else if (PackageDataUtil.isIdentificationRequired(getContext(), deliveryGroup.packs)) {
                    btnSave.setText(getString(R.string.button_all_caps_next));
                }
            } else {
                Log.d(TAG, "renderButtonPanel photoTaken=false");
                menuPhotoTaken.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns the metrics into landscape order, e.g. a portrait 1080x1920 screen gives width
        // 1920 and height 1080, so the ratio is always at least 1.
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        this.width = dm.widthPixels;
        this.height = dm.heightPixels;
        if (this.width < this.height) {
            this.width = this.height;
            this.height = dm.widthPixels;
        }

        photoTaken = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_delivery_photo, null);

        this.rlButtonPanel = view.findViewById(R.id.rlButtonPanel);
        this.menuPhotoTaken = view.findViewById(R.id.menuPhotoTaken);
        this.svCameraView = view.findViewById(R.id.svCameraView);

        Button btnDiscard = view.findViewById(R.id.btnDiscard);
        btnDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Discarding restarts the preview and clears the flag so Capture works again;
                // nothing happens if the camera never opened.
                if (camera == null)
                    return;
                camera.startPreview();
                photoTaken = false;
                renderButtonPanel();
            }
        });

        this.btnSave = view.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Saving needs non-empty capture data; otherwise the driver gets an error alert and
               // stays on this screen.
               if(photoData != null && photoData.length > 0) {
                   savePhotoToFile();
               } else {
                   DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_empty_photo), getString(R.string.button_ok), null);
               }

            }
        });

        Button btnCapture = view.findViewById(R.id.btnCapture);
        btnCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a second capture while a photo is shown or when no camera is open; the
                // progress shown here is hidden in pictureCallback.
                if (photoTaken == false && camera != null) {
                    showProgress(getString(R.string.label_loader_processing_photo));
                    camera.takePicture(null, null, null, pictureCallback);
                }
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[] {
            btnDiscard, btnSave, btnCapture
        }, new TextView[]{});

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The finishing flag stays true while this screen is resumed and is cleared again in
        // onStop.
        AppData.getInstance().setFinishingSprint(true);

        //set the title
        ActionBar mActionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        mActionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));

        // The camera is opened before rendering, so the panel reflects the current photoTaken
        // state after each resume.
        initCameraModules();
        renderButtonPanel();
    }

    @Override
    public void onStop() {
        // Releasing the camera in onStop gives it back to the system; onResume opens it again.
        resetCameraModules();
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setDeliveryGroup(FinishSprintModel deliveryGroup) {
        this.deliveryGroup = deliveryGroup;
    }

    public void setPickupGroup(FinishSprintModel pickupGroup) {
        this.pickupGroup = pickupGroup;
    }

    private void initCameraModules() {
        // Target aspect ratio, e.g. 1920/1080 gives about 1.778.
        float ideal_ratio = (float) width / height;
        try {
            int ratio_index = 0;
            // Starting max_diff at 1 means a size whose ratio differs from the screen's by more
            // than 1 is never chosen, and index 0 stays if none qualifies. Because the test uses
            // <=, ties go to the later size. Example: with 640x480 (diff 0.444) and 1280x720 (diff
            // about 0), 1280x720 wins.
            float max_diff = 1f;

            // Any exception in this block is only printed. If open returns null, the next call
            // throws and camera stays null, so every later guard skips camera work.
            camera = Camera.open();
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();

            // Pick the size whose aspect ratio is closest to the screen's
            for (int x = 0; x < sizes.size(); x++) {
                Camera.Size s = sizes.get(x);
                float temp_ratio = s.width;
                temp_ratio /= s.height;
                float abs_diff = Math.abs(ideal_ratio - temp_ratio);
                if (abs_diff <= max_diff) {
                    max_diff = abs_diff;
                    ratio_index = x;
                }
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(sizes.get(ratio_index).width, sizes.get(ratio_index).height);
            // The preview size and focus mode are applied in one setParameters call, so if that
            // call throws, neither is applied.
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);

            // Rotates only the on-screen preview for portrait use; the JPEG bytes are not rotated,
            // which is why savePhotoToFile rotates the saved image by 90 degrees.
            camera.setDisplayOrientation(90);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (null != svCameraView) {
            // This local holder shadows the field. The callback is added on each resume and
            // removed in resetCameraModules.
            SurfaceHolder holder = svCameraView.getHolder();
            if (null != holder)
                holder.addCallback(surfaceHolderCallback);
        }
        // On a later resume the surface may already exist, so surfaceCreated will not fire again;
        // the holder kept from before starts the preview here. On the first resume the field is
        // still null and the preview waits for surfaceCreated.
        if (null != holder) {
            startCamera();
        }

    }

    /**
     * Binds the preview to the stored holder and starts it; an IOException from binding is only
     * printed.
     */
    private void startCamera() {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The callback is removed before the camera is released, so a later surfaceCreated cannot
     * reach a released camera. Setting camera to null makes every other guard treat it as closed.
     */
    private void resetCameraModules() {
        if (null != svCameraView) {
            SurfaceHolder holder = svCameraView.getHolder();
            if (null != holder)
                holder.removeCallback(surfaceHolderCallback);
        }
        if (null != camera) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Skips rendering once the fragment is detached, since getActivity would then be null. Posting
     * through runOnUiThread lets any thread call this.
     */
    private void renderButtonPanel() {
        if (!this.isAdded())
            return;
        // Run on UIThread.
        getActivity().runOnUiThread(renderButtonPanelRunnable);
    }

    private void savePhotoToFile() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.label_loader_saving_photo));
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Decodes the JPEG and scales it to a quarter in each dimension, e.g. 4000x3000
                // becomes 1000x750, before writing it to a file.
                Bitmap bmp = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
                bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 4, bmp.getHeight() / 4, true);
                // Save the photo rotated by 90 degrees
                String photo = ImageUtils.saveBmpToFileWithRotation(getActivity(), bmp, System.currentTimeMillis() + ".jpg", 90);
                // Every item in the group gets the same photo path; the cast assumes every entry
                // is a FinishSprintDeliveryGroupItemModel.
                if(deliveryGroup != null) {
                    for(FinishSprintGroupItemModel item : deliveryGroup.packs) {
                        ((FinishSprintDeliveryGroupItemModel) item).photo = photo;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                hideProgress();

               // Routing order: signature first, then identification, then saving straight away
               // when there is no pickup group, otherwise the pickup scan. Those steps receive the
               // same groups with the photo paths already filled in.
               if (PackageDataUtil.isSignatureRequired(getContext(), deliveryGroup.packs)) {
                   openSignature();
               } else if (PackageDataUtil.isIdentificationRequired(getContext(), deliveryGroup.packs)) {
                   openIdentification();
               } else if(pickupGroup == null) {
                    saveLogs();
                } else {
                    openPickupScan();
                }
            }
        };
        task.execute();

    }


    /**
     * For each scanned item not saved yet, checks every addon on its package: an addon that needs
     * a signature, photo or ID requires a non-empty signature, a non-empty photo path or
     * id_scanned. Items that pass get a delivered tracking log plus photo and signature
     * attachments. Items that fail are counted and returned. Unscanned items are neither logged
     * nor counted.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> deliveryGroupItems) {
        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> tLogHashData = db.getTrackingLogTypes();
        // Looks up the database id of the DELIVERED log type by its string value; parseLong throws
        // if that type is missing from the table.
        Long trackingLogTypeId = Long.parseLong(tLogHashData.get(TrackingLogType.DELIVERED.getValue()));
        Long driverId = appData.getUserData().driver_id;
        String latitude;
        String longitude;

        int failedToDeliver = 0;

        // Addon definitions for the driver's operating location, keyed by addon id, used to read
        // each package addon's requirements.
        HashMap<Long, AddonModel> addons = db.getAddonMap(appData.getUserData().operating_location_id);

        for(int i = 0; i < deliveryGroupItems.size(); i++) {
            FinishSprintDeliveryGroupItemModel item = (FinishSprintDeliveryGroupItemModel) deliveryGroupItems.get(i);
            if(item.is_scanned && !savedDeliveries.contains(item)) {
                boolean isSignatureOk = true;
                boolean isPhotoOk = true;
                boolean isIdentificationOk = true;

                List<PackageAddonModel> itemAddons = item.pack.addons;
                for(PackageAddonModel addon : itemAddons) {
                    AddonModel addonModel = addons.get(addon.addon_id);

                    // Each flag becomes false whenever an addon needs that item and becomes true
                    // again only if the data is present, so the result is the same across all
                    // addons, e.g. two signature-requiring addons with an empty signature leave
                    // isSignatureOk false.
                    if(addonModel.signature_required > 0) {
                        isSignatureOk = false;
                        if(item.signature != null && item.signature.length() > 0) {
                            isSignatureOk = true;
                        }
                    }
                    if(addonModel.photo_required > 0) {
                        isPhotoOk = false;
                        if(item.photo != null && item.photo.length() > 0) {
                            isPhotoOk = true;
                        }
                    }
                    if(addonModel.id_required > 0) {
                        isIdentificationOk = false;
                        if(item.id_scanned) {
                            isIdentificationOk = true;
                        }
                    }
                }

                if(isSignatureOk && isPhotoOk && isIdentificationOk) {
                    // Coordinates default to "0" when no current location is known.
                    latitude = "0";
                    longitude = "0";
                    if (appData.getCurrentLocation() != null) {
                        latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                        longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                    }

                    PackageTrackingLogModel packageTrackingLog = new PackageTrackingLogModel();
                    Long packageId = item.pack.package_id;
                    Long sprintId = item.pack.sprint_id;
                    packageTrackingLog.package_id = packageId;
                    packageTrackingLog.sprint_id = sprintId;
                    packageTrackingLog.package_tracking_log_type_id = trackingLogTypeId;
                    packageTrackingLog.latitude = latitude;
                    packageTrackingLog.longitude = longitude;
                    packageTrackingLog.current_speed = 0L;
                    if(item.notes != null) {
                        packageTrackingLog.notes = item.notes;
                    }
                    db.saveTrackingLog(driverId, packageTrackingLog);
                    // Recorded only after the log is saved, so a later call skips this item but
                    // retries the ones that failed.
                    savedDeliveries.add(item);

                    if (item.photo != null && item.photo.length() > 0) {
                        db.savePackagePhotoAttachment(packageId, item.photo);
                    }

                    if(item.signature != null && item.signature.length() > 0) {
                        db.savePackageSignatureAttachment(packageId, item.signature);
                    }
                } else {
                    failedToDeliver++;
                }
            }
        }
        return failedToDeliver;

    }

    /**
     * Saves the delivered logs, starts the background services, and then either finishes the flow
     * or, when some scanned items failed their requirements, asks the driver first. Answering No
     * leaves the driver on this screen, with the passing items already logged.
     */
    private void saveLogs() {

        int failedToDeliver = 0;
        if(deliveryGroup != null) {
            failedToDeliver = saveDeliveries(deliveryGroup.packs);
        }
        // The services start before any dialog, whatever the driver answers.
        Intent iTask = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(iTask);

        if(failedToDeliver > 0) {

            DialogUtils.showConfirmationDialog(getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(failedToDeliver > 1 ? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {

                             // Finishing pops this screen, runs the tracking log service, then
                             // notifies the callback, in the same order as the branch without
                             // failures.
                             getActivity().onBackPressed();
                             TrackingLogService.getInstance(getActivity()).execute(TAG);
                             if(callback != null) {
                                 callback.onSavedData();
                             }
                        }

                        @Override
                        public void onNoPress() {
                        }
                    });
        } else {
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);
            if(callback != null) {
                callback.onSavedData();
            }
        }
    }

    /**
     * Passes the same groups and callback on to the signature step, replacing the top fragment in
     * mainContent.
     */
    private void openSignature() {
        PhoneGuidedUIDeliverySignatureFragment fragment = new PhoneGuidedUIDeliverySignatureFragment();
        fragment.setDeliveryGroup(this.deliveryGroup);
        fragment.setPickupGroup(this.pickupGroup);
        fragment.setCallback(this.callback);
        ((BaseSprintDriveActivity) getActivity())
                .replaceTopFragment(fragment, R.id.mainContent, PhoneGuidedUIDeliverySignatureFragment.TAG);
    }

    /**
     * Same hand-off as openSignature, but to the driver licence (identification) step.
     */
    private void openIdentification() {
        PhoneGuidedUIDriverLicenseFragment fragment = new PhoneGuidedUIDriverLicenseFragment();
        fragment.setDeliveryGroup(this.deliveryGroup);
        fragment.setPickupGroup(this.pickupGroup);
        fragment.setCallback(this.callback);
        ((BaseSprintDriveActivity) getActivity())
                .replaceTopFragment(fragment, R.id.mainContent, PhoneGuidedUIDriverLicenseFragment.TAG);
    }

    /**
     * Same hand-off, to the pickup scan step, used when a pickup group exists and no signature or
     * ID is needed.
     */
    private void openPickupScan() {
        PhoneGuidedUIScanPickupFragment fragment = new PhoneGuidedUIScanPickupFragment();
        fragment.setDeliveryGroup(this.deliveryGroup);
        fragment.setPickupGroup(this.pickupGroup);
        fragment.setCallback(this.callback);
        ((BaseSprintDriveActivity) getActivity())
                .replaceTopFragment(fragment, R.id.mainContent, PhoneGuidedUIScanPickupFragment.TAG);
    }

}
