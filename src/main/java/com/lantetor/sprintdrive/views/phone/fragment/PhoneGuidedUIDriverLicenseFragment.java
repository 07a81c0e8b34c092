/*
 * Guides the driver through capturing a driver's license at the end of a sprint, sending it for ID
 * processing, and then either writing delivery tracking logs or moving on to the pickup scan
 * screen. The scanner controller reports back through the listener methods: a cropped front image
 * fills `front`, a barcode read from the back fills `pDF417Str`, and a successful processing
 * result sets `processed`. The process button's action and its label both depend on those three
 * fields and on whether a pickup group was supplied, and renderRightButton brings the label back
 * in line after each change. The host passes in the delivery group, the pickup group and the
 * finish callback through the setters.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvirel.mobilesdk.Card;
import com.norvirel.mobilesdk.CardCroppingListener;
import com.norvirel.mobilesdk.LicenseActivationDetails;
import com.norvirel.mobilesdk.LicenseDetails;
import com.norvirel.mobilesdk.ProcessImageRequestOptions;
import com.norvirel.mobilesdk.WebServiceListener;
import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.IdScannerController;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PhoneGuidedUIDriverLicenseFragment extends BaseFragment implements WebServiceListener , CardCroppingListener {

    /**
     * Every pack in this group is cast to FinishSprintDeliveryGroupItemModel, so all of them must
     * be that subtype; when the group is null, no delivery logs are written.
     */
    private FinishSprintModel deliveryGroup;
    /**
     * Null means this is the last step, so the button finishes with saveLogs; otherwise the button
     * leads on to the pickup scan.
     */
    private FinishSprintModel pickupGroup;
    /**
     * Deliveries already logged; saveDeliveries skips them, so pressing Done again after answering
     * No in the warning dialog does not write a second log for the same item.
     */
    private HashSet<FinishSprintGroupItemModel> savedDeliveries = new HashSet<>();
    /**
     * Barcode text read from the back of the card; empty means no back scan, and processImage then
     * uses single mode.
     */
    private String pDF417Str;
    /**
     * Cropped front image; null means nothing has been captured yet, which blocks processing.
     */
    private Bitmap front;
    private ImageView ivPreviewFront;
    private TextView tvHintFront;
    private TextView tvHintBack;
    private Button btnProcess;
    private IdScannerController scannerController;
    /**
     * True only after a successful processing result for the current front image.
     */
    private boolean processed;
    public final static String TAG = PhoneGuidedUIDriverLicenseFragment.class.getSimpleName();
    private int    mode;

    private static final int MODE_SINGLE = 1;
    private static final int MODE_DUPLEX = 2;

    private IPhoneFinishSprintFragmentCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each creation starts with no image and no barcode, so the button label is empty and the
        // front hint is shown.
        front = null;
        pDF417Str = "";

        // The listeners are registered later, in initIDScan on every resume.
        scannerController = IdScannerController.getInstance(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_driver_license, null);

        ivPreviewFront = (ImageView)v.findViewById(R.id.ivPreviewFront);

        tvHintFront = (TextView)v.findViewById(R.id.tvHintFront);
        tvHintFront.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cropped image comes back in onCardCroppingFinish.
                scannerController.scanFront();
            }
        });

        tvHintBack = (TextView)v.findViewById(R.id.tvHintBack);
        tvHintBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The barcode text comes back in onPDF417Finish.
                scannerController.scanBack();
            }
        });

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        btnProcess = (Button)v.findViewById(R.id.btnProcess);
        btnProcess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three stages. With no front image, the button shows an error. With an
                // unprocessed image, it sends the image for processing. After success, it saves
                // the logs when there is no pickup group, or opens the pickup scan when there is
                // one.
                if (front != null) {
                    if (processed) {
                        if (pickupGroup == null) {
                            saveLogs();
                        }
                        else {
                            openPickupScan();
                        }
                    }
                    else {
                        processImage();
                    }
                }
                else {
                    showToast(getString(R.string.error_message_scan_front_first));
                }
            }
        });

        renderRightButton();

        FontUtils.setTypeFaceForViews(
                new TextView[]{
                        tvHintFront,
                        tvHintBack,
                },
                new TextView[]{
                        (TextView)btnCancel,
                        (TextView)btnProcess,
                },
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Marks a sprint finish as in progress while this screen is showing; onStop clears the
        // flag.
        AppData.getInstance().setFinishingSprint(true);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont( getString(R.string.label_fragment_title_driver_license) ));
        // Listeners are registered again on each resume, so scanner results reach this instance
        // after the user returns to the screen.
        initIDScan();
    }

    @Override
    public void onStop() {
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    @Override
    public void onCardCroppingStart(Activity activity) {}

    @Override
    public void onCardCroppingFinish(Bitmap bitmap) {
        Log.d(TAG, "onCardCroppingFinish");
        ivPreviewFront.setImageBitmap(bitmap);
        // A new front crop throws away the earlier processing result and back barcode. For
        // example, if a processed card is cropped again, the button goes back to the process label
        // and the back must be scanned again.
        front = bitmap;

        processed = false;
        pDF417Str = "";
        renderRightButton();
    }

    @Override
    public void onPDF417Finish(String pdf417) {
        // A null barcode is stored as empty, so the length check in processImage still works.
        pDF417Str = (pdf417 == null) ? "" : pdf417;
        tvHintBack.setText(pDF417Str);
    }

    @Override
    public void processImageServiceCompleted(Card card, int error, String errorMessage) {
        Log.d(TAG, "processImageServiceCompleted");
        // A result that arrives while paused is dropped before the progress indicator is hidden,
        // and `processed` stays false.
        if (isPaused) { return; }

        hideProgress();
        // Any non-zero error shows an alert and leaves the fragment unprocessed, so pressing the
        // button again resends the image.
        if (error != 0) {
            if (errorMessage == null) {
                errorMessage = getString(R.string.default_string);
            }
            DialogUtils.displayAlert(
                    getActivity(),
                    getString(R.string.dialog_title_error),
                    errorMessage,
                    getString(R.string.button_ok),
                    null
            );
            return;
        }
        processed = true;
        renderRightButton();
    }

    @Override
    public void activateLicenseKeyCompleted(LicenseActivationDetails licenseActivationDetails, int error, String errorMessage) {}

    @Override
    public void validateLicenseKeyCompleted(LicenseDetails licDetails, int error, String errorMessage) {
        // Only hides the progress indicator, and only when the fragment is not paused.
        if (isPaused) { return; }
        hideProgress();
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setDeliveryGroup(FinishSprintModel data) {
        this.deliveryGroup = data;
    }

    public void setPickupGroup(FinishSprintModel data) {
        this.pickupGroup = data;
    }

    private void initIDScan() {
        scannerController.initialize(this, this);
    }

    private void renderRightButton() {
        // Skipped when the fragment is detached, because the activity is needed to post the
        // update.
        if (!isAdded()) { return; }
        // The update runs on the UI thread, so this method can be called from any thread.
        getActivity().runOnUiThread(renderRightButtonRunnable);
    }

    private Runnable renderRightButtonRunnable = new Runnable() {
        @Override
        public void run() {

            if (front != null) {
                if (processed) {

                    // Once processing succeeds, every delivery pack is marked as ID-scanned;
                    // saveDeliveries relies on this for addons that require an ID.
                    if (deliveryGroup != null) {
                        for (FinishSprintGroupItemModel item : deliveryGroup.packs) {
                            FinishSprintDeliveryGroupItemModel checkItem = (FinishSprintDeliveryGroupItemModel)item;
                            checkItem.id_scanned = true;
                        }
                    }
                    if (pickupGroup == null) {
                        btnProcess.setText(R.string.button_all_caps_done);
                    }
                    else {
                        btnProcess.setText(R.string.button_all_caps_next);
                    }

                }
                else {
                    btnProcess.setText(R.string.button_driver_license_process);
                }
                tvHintFront.setVisibility(View.GONE);
            }
            else {
                // With no image, the front hint prompts the user and the button label is empty.
                tvHintFront.setVisibility(View.VISIBLE);
                btnProcess.setText("");
            }
        }

    };

    private void processImage() {
        showProgress(getString(R.string.label_loader_idscan_processing));
        ProcessImageRequestOptions options = ProcessImageRequestOptions.getInstance();

        // The mode follows the back barcode. For example, a non-empty barcode selects duplex mode
        // and card type 3; an empty one keeps single mode and card type 0.
        mode = MODE_SINGLE;
        options.CSSNCardType = 0;
        if (pDF417Str.length() > 0) {
            // a scanned back barcode switches to duplex processing
            mode = MODE_DUPLEX;
            options.CSSNCardType = 3;
        }

        options.autoDetectState = true;
        options.stateID = -1;

        options.reformatImage = true;
        options.reformatImageColor = 0;
        options.DPI = 150;
        options.cropImage = false;
        options.faceDetec = true;
        options.signDetec = true;
        options.iRegion = 0;

        // Only the front image and the barcode are sent; the second image argument is null, and
        // the result arrives in processImageServiceCompleted.
        scannerController.callProcessImageServices(front, null, pDF417Str, getActivity(), options);
    }

    /**
     * Logs each scanned, not-yet-saved delivery whose addon requirements are met. It returns how
     * many scanned items were held back for a missing signature, photo or ID; unscanned or already
     * saved items are not counted.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> list) {

        int skipped = 0;

        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String,String> logTypes = db.getTrackingLogTypes();
        // The id of the DELIVERED log type comes from the database table; parseLong throws if that
        // type is missing.
        Long log_delivered = Long.parseLong( logTypes.get(TrackingLogType.DELIVERED.getValue()) );
        Long driver_id = appData.getUserData().driver_id;

        HashMap<Long, AddonModel> addons_map = db.getAddonMap(appData.getUserData().operating_location_id);

        for (FinishSprintGroupItemModel packItem : list) {

            FinishSprintDeliveryGroupItemModel deliveryItem = (FinishSprintDeliveryGroupItemModel)packItem;
            if (!deliveryItem.is_scanned || savedDeliveries.contains(deliveryItem)) { continue; }

            boolean saveItem = true;
            boolean signature_ok = true;
            boolean photo_ok = true;
            boolean id_ok = true;

            //check attachment addons
            PackageDataModel data = deliveryItem.pack;
            List<PackageAddonModel> addons = data.addons;
            // An addon flag greater than 0 requires that attachment. For example, one addon with
            // signature_required 1 on an item with an empty signature makes signature_ok false, so
            // the item is skipped and counted.
            for (PackageAddonModel addon : addons) {

                AddonModel addonModel = addons_map.get(addon.addon_id);

                if ( addonModel.signature_required > 0 ) {
                    signature_ok = false;
                    if (deliveryItem.signature != null && deliveryItem.signature.length() > 0) {
                        signature_ok = true;
                    }
                }
                if (addonModel.photo_required > 0) {
                    photo_ok = false;
                    if (deliveryItem.photo !=null && deliveryItem.photo.length() > 0) {
                        photo_ok = true;
                    }
                }
                if (addonModel.id_required > 0) {
                    id_ok = false;
                    if (deliveryItem.id_scanned) {
                        id_ok = true;
                    }
                }
            }

            saveItem = signature_ok && photo_ok && id_ok;
            if (!saveItem) {
                skipped += 1;
                continue;
            }

            // The coordinates default to "0" when there is no current location.
            String latitude = "0";
            String longitude = "0";
            if (appData.getCurrentLocation() != null) {
                latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                longitude = Double.toString(appData.getCurrentLocation().getLongitude());
            }

            PackageTrackingLogModel logItem = new PackageTrackingLogModel();
            Long package_id = deliveryItem.pack.package_id;
            Long sprint_id = deliveryItem.pack.sprint_id;
            logItem.package_id = package_id;
            logItem.sprint_id = sprint_id;
            logItem.package_tracking_log_type_id = log_delivered;
            logItem.latitude = latitude;
            logItem.longitude = longitude;
            logItem.current_speed = 0l;
            if (deliveryItem.notes != null) {
                logItem.notes = deliveryItem.notes;
            }

            // The log is saved first and the item is recorded as saved; then any photo and
            // signature attachments are stored against the package.
            db.saveTrackingLog(driver_id, logItem);
            savedDeliveries.add(deliveryItem);

            String photo = deliveryItem.photo;
            if (photo != null && photo.length() > 0) {
                db.savePackagePhotoAttachment(package_id, photo);
            }

            String signature = deliveryItem.signature;
            if (signature != null && signature.length() > 0) {
                db.savePackageSignatureAttachment(package_id, signature);
            }
        }

        return skipped;
    }

    private void saveLogs() {

        int skipped = 0;
        if (deliveryGroup != null) {
            skipped = saveDeliveries(deliveryGroup.packs);
        }

        // The background services are started whether or not any log was saved.
        Intent i = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(i);

        // When items were held back, the user must confirm leaving; the plural message is used
        // when more than one item was skipped.
        if (skipped > 0) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(skipped > 1 ? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            // Leaves the screen, runs the tracking log upload, and tells the host
                            // that the data was saved.
                            getActivity().onBackPressed();
                            TrackingLogService.getInstance(getActivity()).execute(TAG);
                            if (callback != null) {
                                callback.onSavedData();
                            }
                        }

                        @Override
                        public void onNoPress() {

                        }
                    }
            );
        }
        else {
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);
            if (callback != null) {
                callback.onSavedData();
            }
        }
    }

    private void openPickupScan() {
        // Both groups and the callback are handed on, so the pickup screen can finish the same
        // flow.
        PhoneGuidedUIScanPickupFragment fragment = new PhoneGuidedUIScanPickupFragment();
        fragment.setDeliveryGroup(deliveryGroup);
        fragment.setPickupGroup(pickupGroup);
        fragment.setCallback(callback);
        ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneGuidedUIScanPickupFragment.TAG);
    }
}
