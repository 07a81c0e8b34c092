/*
 * Captures a recipient's signature for the deliveries being finished and then moves the guided
 * flow on. When save is pressed, the drawing is saved as a half-size JPEG and its path is written
 * into every delivery item. The flow then opens the identification step if any pack needs ID, or
 * the pickup scan step if a pickup group exists. Otherwise it writes "delivered" tracking logs and
 * attachments to the local database, starts the background services and leaves the screen. The
 * delivery group, pickup group and callback come in through setters before the fragment is shown,
 * and are passed unchanged to whichever step comes next.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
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
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PhoneGuidedUIDeliverySignatureFragment extends BaseFragment {

    public static final String TAG = PhoneGuidedUIDeliverySignatureFragment.class.getSimpleName();

    private SignatureView signatureView;
    private Button btnSave;

    private FinishSprintModel deliveryGroup;
    private FinishSprintModel pickupGroup;
    /**
     * Deliveries already logged by this fragment instance. saveDeliveries skips them, so pressing
     * save again after declining the warning dialog only retries the ones still missing something.
     * Membership relies on the item class's equals and hashCode.
     */
    private HashSet<FinishSprintGroupItemModel> savedDeliveries = new HashSet<>();
    private IPhoneFinishSprintFragmentCallback callback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout attributes on the layout's root element are not
        // applied by the inflater.
        View v = inflater.inflate(R.layout.fragment_phone_signature_input, null);

        // Add listeners
        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });

        btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The signature is written out first so its path is already on the items when the
                // identification or pickup step reads them. On an empty pad that method shows the
                // error alert, and the check below then stops the flow.
                saveSignatureToFile();
                if (!signatureView.hasSignature()) {
                    return;
                }

                // Identification takes priority over the pickup step. This line reads
                // deliveryGroup.packs, so deliveryGroup has to be set before the save button is
                // pressed.
                if(PackageDataUtil.isIdentificationRequired(getContext(), deliveryGroup.packs)) {
                    openIdentification();
                }
                else if (pickupGroup != null) {
                    openPickupScan();
                }
                else {
                    saveLogs();
                }
            }
        });

        signatureView = (SignatureView) v.findViewById(R.id.signatureView);

        // Set font
        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{
                btnClear, btnSave
        }, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The finishing-sprint flag is raised while this screen is visible and cleared again in
        // onStop.
        AppData.getInstance().setFinishingSprint(true);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));

        // Refreshed on every resume so the label matches whatever pickup group was set after the
        // view was created.
        renderSaveButton();
    }

    @Override
    public void onStop() {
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

    private void renderSaveButton() {
        // Skipped when the fragment is not attached, because getActivity would then have no
        // activity to post to.
        if (!isAdded()) return;

        getActivity().runOnUiThread(renderSaveButtonRunnable);
    }

    private Runnable renderSaveButtonRunnable = new Runnable() {
        @Override
        public void run() {
            // "Next" signals that a pickup step follows; otherwise saving ends the flow with
            // "Done".
            if(pickupGroup != null) {
                btnSave.setText(getString(R.string.button_all_caps_next));
            }
            else {
                btnSave.setText(getString(R.string.button_all_caps_done));
            }
        }
    };

    private void saveSignatureToFile() {
        if(signatureView.hasSignature()) {
            Bitmap signatureBmp = signatureView.convertToBitmap();
            // Width and height are both halved, so an 800x400 drawing is stored as 400x200, a
            // quarter of the pixels, with filtering on.
            signatureBmp = Bitmap.createScaledBitmap(signatureBmp, signatureBmp.getWidth() / 2, signatureBmp.getHeight() / 2, true);
            // The file name is the current time in milliseconds plus ".jpg". The one returned path
            // is shared by every item in the delivery group, each cast to the delivery item type.
            String path = ImageUtils.saveBmpToFile(getActivity(), signatureBmp, System.currentTimeMillis() + ".jpg");
            if (deliveryGroup != null) {
                for (FinishSprintGroupItemModel item: deliveryGroup.packs) {
                    ((FinishSprintDeliveryGroupItemModel)item).signature = path;
                }
            }
        }
        else {
            DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_empty_signature), getString(R.string.button_ok), null);
        }
    }

    /**
     * Logs each scanned delivery that is not yet saved and whose addons' requirements are met. It
     * returns how many scanned, unsaved deliveries were held back for a missing signature, photo
     * or ID. Unscanned items are neither saved nor counted.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {
        int unfinished = 0;
        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();

        // The status id is looked up by the DELIVERED key in the database's type table and parsed.
        // A missing entry makes parseLong throw NumberFormatException.
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        // Addon definitions are keyed by addon id and limited to the user's operating location.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

        for (int i = 0; i < items.size(); i++) {
            FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel)items.get(i);
            boolean signature_ok, photo_ok, id_ok;

            if (delivery.is_scanned && !savedDeliveries.contains(delivery)) {
                // Each flag starts true and is only turned false when some addon demands that
                // proof and the item lacks it. For example, with addon A requiring a signature and
                // addon B requiring a photo, an item with a signature but no photo ends with
                // photo_ok false and is counted as unfinished.
                signature_ok = true; photo_ok = true; id_ok = true;

                PackageDataModel pack = delivery.pack;
                List<PackageAddonModel> packAddons = pack.addons;

                for (PackageAddonModel packAddon : packAddons) {
                    AddonModel addon = addonMap.get(packAddon.addon_id);

                    if (addon.signature_required > 0) {
                        signature_ok = false;
                        if (delivery.signature != null && delivery.signature.length() > 0) {
                            signature_ok = true;
                        }
                    }

                    if (addon.photo_required > 0) {
                        photo_ok = false;
                        if (delivery.photo != null && delivery.photo.length() > 0) {
                            photo_ok = true;
                        }
                    }

                    if (addon.id_required > 0) {
                        id_ok = false;
                        if (delivery.id_scanned) {
                            id_ok = true;
                        }
                    }
                }

                if (signature_ok && photo_ok && id_ok) {
                    // Without a known current location the log records "0" for both coordinates.
                    String latitude = "0";
                    String longitude = "0";
                    if (appData.getCurrentLocation() != null) {
                        latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                        longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                    }
                    PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();

                    Long package_id = delivery.pack.package_id;
                    Long sprint_id = delivery.pack.sprint_id;

                    trackingLog.package_id = package_id;
                    trackingLog.sprint_id = sprint_id;
                    trackingLog.package_tracking_log_type_id = log_delivered;
                    trackingLog.latitude = latitude;
                    trackingLog.longitude = longitude;
                    // Speed is always recorded as zero for these delivery logs.
                    trackingLog.current_speed = 0L;

                    if (delivery.notes != null) {
                        trackingLog.notes = delivery.notes;
                    }
                    db.saveTrackingLog(driver_id, trackingLog);
                    // Marked as saved right after its log is written, so a later call never writes
                    // a second log for the same item.
                    savedDeliveries.add(delivery);

                    String photo = delivery.photo;
                    // Attachments are stored only for non-empty paths.
                    if (photo != null && photo.length() > 0) {
                        db.savePackagePhotoAttachment(package_id, photo);
                    }

                    String signature = delivery.signature;
                    if (signature != null && signature.length() > 0) {
                        db.savePackageSignatureAttachment(package_id, signature);
                    }
                } else {
                    unfinished++;
                }
            }
        }
        return unfinished;
    }

    private void saveLogs() {
        // With no delivery group the count stays 0, so the flow goes straight to the no-warning
        // branch.
        int unfinished = 0;
        if (deliveryGroup != null) {
            unfinished = saveDeliveries(deliveryGroup.packs);
        }

        // The background services start before any warning, whether or not every delivery was
        // saved.
        Intent intent = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(intent);

        if (unfinished > 0) {
            // One unfinished delivery picks the singular message; two or more pick the plural one.
            DialogUtils.showConfirmationDialog(getActivity(),
                getString(R.string.dialog_title_warning),
                getString(unfinished > 1 ? R.string.dialog_message_submit_unfinished_sprints
                        : R.string.dialog_message_submit_unfinished_sprint),
                getString(R.string.button_yes), getString(R.string.button_no),
                new IConfirmDialogListener() {
                    // Yes leaves this screen, runs the tracking log service tagged with this
                    // fragment's TAG, and notifies the callback, the same steps as the branch with
                    // nothing unfinished.
                    public void onYesPress() {
                        getActivity().onBackPressed();
                        TrackingLogService.getInstance(getActivity()).execute(TAG);
                        if (callback != null) {
                            callback.onSavedData();
                        }
                    }

                    // No keeps the user on this screen. Logs already written stay saved and are
                    // skipped on the next save.
                    public void onNoPress() {}
                }
            );
        } else {
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);
            if (callback != null) {
                callback.onSavedData();
            }
        }
    }

    /**
     * The next step receives the same groups and callback and takes over the mainContent
     * container.
     */
    private void openIdentification() {
        PhoneGuidedUIDriverLicenseFragment driverLicenseFragment = new PhoneGuidedUIDriverLicenseFragment();
        driverLicenseFragment.setDeliveryGroup(deliveryGroup);
        driverLicenseFragment.setPickupGroup(pickupGroup);
        driverLicenseFragment.setCallback(callback);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                driverLicenseFragment,
                R.id.mainContent,
                PhoneGuidedUIDriverLicenseFragment.TAG);
    }

    /**
     * The pickup scan step receives the same delivery and pickup groups and callback, replacing
     * this fragment in mainContent.
     */
    private void openPickupScan() {
        PhoneGuidedUIScanPickupFragment scanPickupFragment = new PhoneGuidedUIScanPickupFragment();
        scanPickupFragment.setDeliveryGroup(deliveryGroup);
        scanPickupFragment.setPickupGroup(pickupGroup);
        scanPickupFragment.setCallback(callback);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                scanPickupFragment,
                R.id.mainContent,
                PhoneGuidedUIScanPickupFragment.TAG);
    }
}
