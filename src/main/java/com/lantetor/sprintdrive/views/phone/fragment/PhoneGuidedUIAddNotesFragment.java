/*
 * Collects one delivery note for a finishing sprint and then either hands off to the
 * pickup-scanning screen or writes delivery tracking logs to the local database. The owner injects
 * the callback, the delivery group and an optional pickup group through setters before the
 * fragment is shown. On Done, the note is copied onto every delivery item. If a pickup group
 * exists, control passes to the pickup fragment with both groups. Otherwise saveLogs persists the
 * scanned deliveries, starts the background services, warns about unfinished ones and reports back
 * through the callback.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class PhoneGuidedUIAddNotesFragment extends BaseFragment {

    public static final String TAG = PhoneGuidedUIAddNotesFragment.class.getSimpleName();

    private IPhoneFinishSprintFragmentCallback callback;
    private FinishSprintModel deliveryGroup;
    private FinishSprintModel pickupGroup;
    /**
     * Deliveries already written as delivered logs while this fragment lives. saveDeliveries skips
     * them, so pressing Done again after answering No in the warning dialog does not log the same
     * item twice. Membership depends on the item model's equals and hashCode.
     */
    private HashSet<FinishSprintGroupItemModel> savedDeliveries = new HashSet<>();

    private TextView tvSprintValue;
    private EditText etDescription;
    private Button btnDone;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_add_notes, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without copying the note or writing any logs.
                getActivity().onBackPressed();
            }
        });

        btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length is checked, so whitespace-only text passes while an empty field
                // stops the whole flow.
                if(!fieldsOk()) {
                    showToast(getString(R.string.dialog_message_delivery_notes_empty));
                    return;
                }

                // The note is stored on the items before branching, so both the pickup screen and
                // saveLogs receive groups that already carry it.
                saveNotes();

                // if there is a pick up, go to the pick up screen
                if(pickupGroup != null) {
                    // The pickup fragment gets the same callback and both groups. No tracking logs
                    // are written on this path here.
                    PhoneGuidedUIScanPickupFragment scanPickupFragment = new PhoneGuidedUIScanPickupFragment();
                    scanPickupFragment.setCallback(callback);
                    scanPickupFragment.setPickupGroup(pickupGroup);
                    scanPickupFragment.setDeliveryGroup(deliveryGroup);
                    ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(scanPickupFragment, R.id.mainContent, PhoneGuidedUIScanPickupFragment.TAG);
                } else {
                    // Without a pickup group, the logs are written immediately from this screen.
                    saveLogs();
                }

            }
        });

        TextView tvSprintLabel = (TextView) v.findViewById(R.id.tvSprintLabel);
        tvSprintValue = (TextView) v.findViewById(R.id.tvSprintValue);

        etDescription = (EditText) v.findViewById(R.id.etDescription);

        // set the type face
        FontUtils.setTypeFaceForViews(new TextView[]{tvSprintLabel, tvSprintValue, etDescription},
                new TextView[]{btnCancel, btnDone},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // flag for app data
        AppData.getInstance().setFinishingSprint(true);

        // set the action bar
        final ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_delivery_notes)));

        // render the sprint
        renderSprint();
    }

    @Override
    public void onStop() {
        // flag for app data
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

    private void renderSprint() {
        // When the fragment is not attached, getActivity would be null and getString would fail,
        // so rendering is skipped.
        if(!isAdded()) return;

        // run on UI thread
        getActivity().runOnUiThread(renderSprintRunnable);
    }

    private Runnable renderSprintRunnable = new Runnable() {
        @Override
        public void run() {

            // get the package data
            PackageDataModel pack = deliveryGroup.packs.get(0).pack;

            // build the string based on the package data
            String formattedAddress = getString(R.string.default_string);
            formattedAddress = AddressDataUtil.getFormattedAddress(pack, formattedAddress);

            // set the text
            tvSprintValue.setText(formattedAddress);

            // set the button text
            btnDone.setText(getString(R.string.button_all_caps_done));

            if(pickupGroup != null && pickupGroup.packs.size() > 0) {
                btnDone.setText(getString(R.string.button_all_caps_next));
            }
        }
    };

    private boolean fieldsOk() {
        // check if the description is entered
        return etDescription.getText().length() > 0;
    }

    private void saveNotes() {
        // The same note text is written to every item. The cast requires each item in the delivery
        // group to be a FinishSprintDeliveryGroupItemModel.
        String deliveryNotes = etDescription.getText().toString();
        if(deliveryGroup != null) {
            for(FinishSprintGroupItemModel item : deliveryGroup.packs) {
                ((FinishSprintDeliveryGroupItemModel) item).notes = deliveryNotes;
            }
        }
    }

    /**
     * Saves the package data to logs tables of SprintDrive db.
     *
     * @return the amount of scanned packages that were not finished.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {
        // Counts only scanned, not-yet-saved items that fail an addon requirement. Unscanned items
        // are skipped and are not counted.
        int unfinished = 0;


        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // The delivered log type id is looked up from the database's type table by its value and
        // parsed to a Long.
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        // Addon definitions for the driver's operating location, keyed by addon id, are used to
        // resolve each package addon's requirements.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);
        for (int i = 0; i < items.size(); i++) {
            FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel) items.get(i);
            if (!delivery.is_scanned || savedDeliveries.contains(delivery)) continue;

            boolean signature_ok = true;
            boolean photo_ok = true;
            boolean id_ok = true;

            PackageDataModel pack = delivery.pack;
            List<PackageAddonModel> packAddons = pack.addons;
            // Each flag starts true and becomes false only if some addon requires that proof and
            // the delivery lacks it. For example, with addons A (photo required) and B (signature
            // required), a delivery with a signature but no photo ends with photo_ok false and is
            // counted as unfinished.
            for(PackageAddonModel packAddon : packAddons) {

                AddonModel addon = addonMap.get(packAddon.addon_id);

                if (addon.signature_required > 0) {
                    signature_ok = false;
                    if (delivery.signature != null && delivery.signature.length() > 0)
                        signature_ok = true;
                }

                if (addon.photo_required > 0) {
                    photo_ok = false;
                    if (delivery.photo != null && delivery.photo.length() > 0)
                        photo_ok = true;
                }

                if (addon.id_required > 0) {
                    id_ok = false;
                    if (delivery.id_scanned)
                        id_ok = true;
                }
            }


            if (signature_ok && photo_ok && id_ok ) {
                // When no current location is known, the string "0" is stored for both
                // coordinates.
                String lat = "0";
                String lng = "0";
                if (appData.getCurrentLocation() != null) {
                    lat = Double.toString(appData.getCurrentLocation().getLatitude());
                    lng = Double.toString(appData.getCurrentLocation().getLongitude());
                }

                PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();

                Long package_id = delivery.pack.package_id;
                Long sprint_id = delivery.pack.sprint_id;
                trackingLog.package_id = package_id;
                trackingLog.sprint_id = sprint_id;
                trackingLog.package_tracking_log_type_id = log_delivered;
                trackingLog.latitude = lat;
                trackingLog.longitude = lng;
                // Speed is always recorded as 0 for these delivery logs.
                trackingLog.current_speed = 0L;
                if (delivery.notes != null) trackingLog.notes = delivery.notes;

                // The log is saved before the item is marked, and attachments are stored after it,
                // keyed by the same package id.
                db.saveTrackingLog(driver_id, trackingLog);
                savedDeliveries.add(delivery);

                if (delivery.photo != null && delivery.photo.length() > 0) {
                    db.savePackagePhotoAttachment(package_id, delivery.photo);
                }

                if (delivery.signature != null && delivery.signature.length() > 0) {
                    db.savePackageSignatureAttachment(package_id, delivery.signature);
                }
            }
            else {
                // A failing item is neither logged nor added to savedDeliveries, so a later call
                // checks it again.
                unfinished++;
            }
        }

        return unfinished;
    }

    private void saveLogs() {
        Log.d(TAG, "saveLogs");

        // This stays 0 when there is no delivery group, which skips the warning dialog.
        int unfinished = 0;

        if(deliveryGroup != null) {
            unfinished = saveDeliveries(deliveryGroup.packs);
        }


        // The background services are started right after saving, before the user answers any
        // warning, so logs already written are not held back by the dialog.
        Intent intent = new Intent(getActivity(),BgServicesStarter.class);
        getActivity().startService(intent);

        if (unfinished > 0) {
            // The plural message is chosen when more than one delivery is unfinished. For example,
            // unfinished = 1 gives the singular text.
            DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning), unfinished > 1 ? getString(R.string.dialog_message_submit_unfinished_sprints) : getString(R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {

                        @Override
                        public void onYesPress() {
                            // Yes accepts leaving the unfinished deliveries unlogged. It goes
                            // back, runs the tracking log service and notifies the owner, the same
                            // steps as the no-warning path.
                            getActivity().onBackPressed();

                            // run the tracking log service
                            TrackingLogService.getInstance(getActivity()).execute(TAG);

                            if (callback != null) {
                                callback.onSavedData();
                            }
                        }

                        @Override
                        public void onNoPress() {
                            //cancelled
                        }
                    });
        } else {

            // When every scanned delivery was logged, the fragment leaves without asking.
            getActivity().onBackPressed();

            // run the tracking log service
            TrackingLogService.getInstance(getActivity()).execute(TAG);

            if (callback != null) {
                callback.onSavedData();
            }
        }
    }
}
