/*
 * Runs the screen where a driver finishes a sprint. The packages passed to setPacks are split into
 * a delivery group and a pickup group and shown in an expandable list that keeps one group open at
 * a time. Call, scan, print and add-on actions from the adapter act on the open group, and most of
 * them open another screen. Finish writes tracking logs and attachments to the local database for
 * scanned items, starts a tracking-log task and background services, then refreshes the sprint
 * list and leaves the screen. setPacks must be called before onCreate, because the adapter is
 * built from packs there and is not rebuilt.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonCodes;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.SprintListViewData;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.location.CreateTrackingLogAsync;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFinishSprintFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneFinishSprintFragmentAdapterController;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/**
 * The adapter calls back into this fragment through the controller interface (onPressCall,
 * onPressScan, onPressPrint, onPressAddons), so every row action ends up here.
 */
public class PhoneFinishSprintFragment extends BaseFragment implements IPhoneFinishSprintFragmentAdapterController {

    /**
     * Used both as the log tag and as the last argument to openFragment whenever a child screen is
     * opened from here.
     */
    public static final String TAG = PhoneFinishSprintFragment.class.getSimpleName();

    private AppData appData;
    private ExpandableListView listView;
    private PhoneFinishSprintFragmentAdapter adapter;
    /**
     * The host callback is held weakly, so this fragment does not keep it alive. It is read only
     * in sprintListViewDataCb, which skips the call when the referent is gone.
     */
    private WeakReference<IPhoneFinishSprintFragmentCallback> callbackRef;

    /**
     * Source packages for the screen. If they are still null when onCreate runs, the adapter gets
     * an empty group list and saveArrived does nothing.
     */
    private List<PackageDataModel> packs;
    /**
     * True once SaveArrivedTask has been started; not kept across fragment instances.
     */
    private boolean      saveArrived;

    /**
     * Every call replaces the reference. Passing null is tolerated, because the reader checks the
     * result of get() for null.
     */
    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        callbackRef = new WeakReference<IPhoneFinishSprintFragmentCallback>(callback);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // The adapter is built once per fragment instance, from whatever packs holds at this
        // point. It uses getActivity(), so the fragment must already be attached.
        initAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_phone_finish_sprint, null);

        final Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForExit();
            }
        });

        final Button btnFinish = (Button) v.findViewById(R.id.btnFinish);
        btnFinish.setTypeface(appData.getFontData().bold);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLogs();
            }
        });

        listView = (ExpandableListView) v.findViewById(R.id.listView);
        // A null indicator removes the default expand arrow from group rows.
        listView.setGroupIndicator(null);

        // A rectangle painted with a transparent colour is used as the child divider, so the
        // spacing between child rows stays but no line is drawn.
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ss_transparent));
        listView.setChildDivider(sd);

        listView.setAdapter(adapter);
        // The first group is opened when there is one. That is the delivery group whenever any
        // delivery exists, since initAdapter adds it first. The expand listener is attached only
        // below, so this first expansion does not reach adapter.setActive.
        if (adapter.getGroupCount() > 0) {
            listView.expandGroup(0);
        }
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes the click. Tapping the group that is already active
                // therefore never collapses it, while a tap on any other group falls through to
                // the default expand and so reaches the listener below.
                return adapter.getActive() == groupPosition;
            }
        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // The active index is read before it is overwritten, so the previously open group
                // is collapsed and only the newly expanded one stays open.
                int lastActive = adapter.getActive();
                listView.collapseGroup(lastActive);
                adapter.setActive(groupPosition);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The drawer toggle is hidden while this screen is shown and turned back on in onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints)));

        // mark Finish Sprint state as active
        appData.setFinishingSprint(true);

        // Rows are redrawn on every resume, so state changed while another screen was on top (for
        // example after scanning) is shown.
        adapter.notifyDataSetChanged();

        final AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Arrival is saved at most once per fragment instance, only after leaving the warehouse.
        // The flag is set when the task starts.
        if (appSettings.hasLeftWarehouse() && !saveArrived) {
            saveArrived();
        }
    }

    @Override
    public void onStop() {
        // This undoes the changes made in onResume: the drawer toggle comes back and the finishing
        // flag is cleared.
        setActionBarDrawerToggleIndicatorEnabled(true);

        // reset Finish Sprint state to false
        appData.setFinishingSprint(false);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    private void promptForExit() {
        // Changes here mean only that some item has been scanned. With nothing scanned the screen
        // is left without asking.
        if (hasChanges()) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(R.string.dialog_message_cancel_finish_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            // The dialog can still be answered after the fragment has been
                            // detached, and in that case getActivity() would not be usable.
                            if (!isAdded()) {
                                return;
                            }
                            // The screen is left the same way the system back key would leave it.
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onNoPress() {
                        }
                    });
        } else {
            getActivity().onBackPressed();
        }
    }

    public void setPacks(List<PackageDataModel> packs) {
        this.packs = packs;
    }

    /**
     * Items are grouped by action_type. Only "delivery" (in any letter case) goes to the delivery
     * group, and every other value goes to pickups. Each group takes its name and phone number
     * from the first pack of its kind. Example: with packs [pickup A, delivery B, delivery C], the
     * delivery group is built from B with items B and C, and the pickup group from A. Delivery is
     * always listed first, whatever the input order.
     */
    private void initAdapter() {
        FinishSprintModel deliveryGroup = null;
        FinishSprintModel pickupGroup = null;
        List<FinishSprintModel> groups = new ArrayList<>();

        if (packs != null) {
            for (int i = 0; i < packs.size(); i++) {
                PackageDataModel pack = packs.get(i);
                if (pack.action_type.equalsIgnoreCase("delivery")) {
                    if (deliveryGroup == null) {
                        // Group ids are fixed: 0 for delivery and 1 for pickup. Each group's item
                        // models wrap the original PackageDataModel.
                        deliveryGroup = new FinishSprintModel(0L, pack.action_type, new ArrayList<FinishSprintGroupItemModel>());
                        deliveryGroup.full_name = pack.full_name;
                        deliveryGroup.contact_number = pack.phone_number;
                    }
                    deliveryGroup.packs.add(new FinishSprintDeliveryGroupItemModel(pack));
                } else {
                    if (pickupGroup == null) {
                        pickupGroup = new FinishSprintModel(1L, pack.action_type, new ArrayList<FinishSprintGroupItemModel>());
                        pickupGroup.full_name = pack.full_name;
                        pickupGroup.contact_number = pack.phone_number;
                    }
                    pickupGroup.packs.add(new FinishSprintPickupGroupItemModel(pack));
                }
            }
        }

        if (deliveryGroup != null) {
            // Items are sorted by the natural ordering of the group item models, so the order on
            // screen does not follow the order of packs.
            Collections.sort(deliveryGroup.packs);
            groups.add(deliveryGroup);
        }

        if (pickupGroup != null) {
            Collections.sort(pickupGroup.packs);
            groups.add(pickupGroup);
        }

        // The application context is passed rather than the activity.
        adapter = new PhoneFinishSprintFragmentAdapter(getActivity().getApplicationContext(), groups, this);
    }

    /**
     * Check if at any point user made a change
     * to current sprint
     *
     * @return boolean indicating global change
     */
    private boolean hasChanges() {
        // Returns true at the first scanned item found in any group. An empty adapter, or one with
        // no scanned items, gives false.
        int numGroups = adapter.getGroupCount();

        for (int i = 0; i < numGroups; i++) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(i);

            for (FinishSprintGroupItemModel pack : group.packs) {
                if (pack.is_scanned) {
                    return true;
                }
            }
        }
        return false;
    }


    //
    // Adapter Controller Methods
    //
    @Override
    public void onPressCall() {
        Log.d(TAG, "onPressCall");
        // Uses the currently active group's contact number, taken from its first pack. With a null
        // or empty number nothing happens. Otherwise the dialer opens with the number filled in,
        // and no call is placed.
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        String contact_number = group.contact_number;
        if (contact_number != null && contact_number.length() > 0) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + contact_number));
            startActivity(intent);
        }
    }

    @Override
    public void onPressScan() {
        Log.d(TAG, "onPressScan");
        // The group is read and the child screen opened inside a Runnable posted through
        // FragmentUtils.runOnUiThread. The active group is therefore the one current when the
        // Runnable runs.
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
                // The same rule as in initAdapter applies: only a "delivery" group gets the
                // delivery scan screen, and any other action type gets the pickup scan screen. The
                // child screen receives this group object through setGroup.
                if (group.action_type.equalsIgnoreCase("delivery")) {
                    PhoneFinishSprintScanDeliveryFragment phoneFinishSprintScanDeliveryFragment = new PhoneFinishSprintScanDeliveryFragment();
                    phoneFinishSprintScanDeliveryFragment.setGroup(group);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(phoneFinishSprintScanDeliveryFragment, R.id.mainContent, PhoneFinishSprintScanDeliveryFragment.TAG, true, TAG);
                } else {
                    PhoneFinishSprintScanPickupFragment phoneFinishSprintScanPickupFragment = new PhoneFinishSprintScanPickupFragment();
                    phoneFinishSprintScanPickupFragment.setGroup(group);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(phoneFinishSprintScanPickupFragment, R.id.mainContent, PhoneFinishSprintScanPickupFragment.TAG, true, TAG);
                }
            }
        });
    }

    @Override
    public void onPressPrint() {
        Log.d(TAG, "onPressPrint");
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // The print screen is given the whole active group, whether it is a delivery group
                // or a pickup group.
                FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
                PhonePrintLabelSelectionFragment phonePrintLabelSelectionFragment = new PhonePrintLabelSelectionFragment();
                phonePrintLabelSelectionFragment.setGroup(group);
                ((BaseSprintDriveActivity) getActivity()).openFragment(phonePrintLabelSelectionFragment, R.id.mainContent, PhonePrintLabelSelectionFragment.TAG, true, TAG);
            }
        });
    }

    @Override
    public void onPressAddons() {
        Log.d(TAG, "onPressAddons");
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                // The add-on screen is given the active group through setDeliveryGroup, even when
                // that group holds pickups.
                FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
                PhoneAddonsFragment fragment = new PhoneAddonsFragment();
                fragment.setDeliveryGroup(group);
                fragment.setOnlyRequired(false);
                ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneAddonsFragment.TAG, true, TAG);
            }
        });
    }


    /**
     * The PICKED_UP type id is looked up in the database's type table as a string. If that entry
     * or the user data is missing, nothing is saved and no error is reported. The cast inside the
     * loop relies on initAdapter putting only pickup item models into non-delivery groups.
     */
    private void savePickups(List<FinishSprintGroupItemModel> items) {
        final SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        final Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        final String log_picked_upStr = trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue());
        final UserData userData = UserDataUtils.getUserData(getContext());

        if (log_picked_upStr != null && userData != null) {
            final Long driver_id = userData.driver_id;
            // The stored type id must be numeric, because Long.parseLong throws
            // NumberFormatException on anything else.
            final Long log_picked_up = Long.parseLong(log_picked_upStr);

            // Without a current location fix, every log in this batch records "0" and "0". The
            // location is read once and shared by all items.
            String latitude = "0";
            String longitude = "0";
            Location currentLocation = appData.getCurrentLocation();
            if (currentLocation != null) {
                latitude = Double.toString(currentLocation.getLatitude());
                longitude = Double.toString(currentLocation.getLongitude());
            }

            for (int i = 0; i < items.size(); i++) {
                FinishSprintPickupGroupItemModel pickup = (FinishSprintPickupGroupItemModel) items.get(i);
                // Items that are not scanned, or that have no sprint_tag, are skipped. The tag is
                // stored as rfid_tag_code.
                if (pickup.is_scanned && pickup.sprint_tag != null) {
                    PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                    trackingLog.package_id = pickup.pack.package_id;
                    trackingLog.sprint_id = pickup.pack.sprint_id;
                    trackingLog.package_tracking_log_type_id = log_picked_up;
                    trackingLog.latitude = latitude;
                    trackingLog.longitude = longitude;
                    trackingLog.current_speed = 0L;
                    trackingLog.rfid_tag_code = pickup.sprint_tag;
                    // Device time comes from the server-time service, not the system clock, and is
                    // stored as a decimal string.
                    trackingLog.device_time = Long.toString(SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext()));

                    // add signature to notes & save attachment
                    String signature = pickup.signature;
                    // The attachment is saved before the log. The note uses the format string with
                    // signature_name, which is not checked for null.
                    if (signature != null && signature.length() > 0) {
                        db.savePackageSignatureAttachment(pickup.pack.package_id, signature);
                        trackingLog.notes = String.format(getString(R.string.format_signature_name), pickup.signature_name);
                    }

                    // save track log
                    db.saveTrackingLog(driver_id, trackingLog);
                }
            }
        }
    }

    /**
     * Returns how many scanned deliveries are missing required evidence. No log is written for
     * those items. Unscanned items are neither saved nor counted. With no user data or no
     * DELIVERED type entry it returns 0 and saves nothing.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {
        int unfinished = 0;
        final SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        final Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        final String log_deliveredStr = trackingLogTypes.get(TrackingLogType.DELIVERED.getValue());
        final UserData userData = UserDataUtils.getUserData(getContext());

        if (userData != null && log_deliveredStr != null) {
            final Long log_delivered = Long.parseLong(log_deliveredStr);
            final Long driver_id = userData.driver_id;
            // The add-on definitions come from the user's operating location. Add-ons on a pack
            // that are not found in this map are ignored.
            HashMap<Long, AddonModel> addonMap = db.getAddonMap(userData.operating_location_id);

            for (int i = 0; i < items.size(); i++) {
                FinishSprintDeliveryGroupItemModel delivery = (FinishSprintDeliveryGroupItemModel) items.get(i);

                if (delivery.is_scanned) {
                    boolean signature_ok = true;
                    boolean photo_ok = true;
                    boolean id_ok = true;

                    PackageDataModel pack = delivery.pack;
                    List<PackageAddonModel> packAddons = pack.addons;
                    for (PackageAddonModel packAddon : packAddons) {
                        AddonModel addon = addonMap.get(packAddon.addon_id);
                        if (addon != null) {
                            String addon_code = addon.addon_code;
                            Log.d(TAG, "saveDeliveries addon_code=" + addon_code);
                            // An add-on whose code matches ADDRESS is skipped entirely, whatever
                            // signature, photo or ID flags it carries.
                            if (addon_code != null && addon_code.equalsIgnoreCase(AddonCodes.ADDRESS.getValue())) {
                                continue;
                            }
                            // Each requirement starts out satisfied. It fails only if some add-on
                            // requires it and the delivery lacks it. Example: add-ons requiring a
                            // signature and a photo, with a signature present but no photo, leave
                            // photo_ok false. The item is then counted as unfinished and not
                            // logged.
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
                    }

                    // A pack with no add-ons, or only ADDRESS add-ons, passes all three checks and
                    // is logged.
                    if (signature_ok && photo_ok && id_ok) {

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
                        trackingLog.current_speed = 0L;
                        trackingLog.device_time = Long.toString(SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext()));

                        // add notes
                        if (delivery.notes != null) {
                            trackingLog.notes = delivery.notes;
                        }

                        // save track log
                        db.saveTrackingLog(driver_id, trackingLog);

                        // save photos as attachments
                        List<String> photos = delivery.photos;
                        if (photos != null && photos.size() > 0) {
                            for (String photo : photos) {
                                db.savePackagePhotoAttachment(package_id, photo);
                            }
                        }

                        // save signature as attachment
                        String signature = delivery.signature;
                        if (signature != null && signature.length() > 0) {
                            db.savePackageSignatureAttachment(package_id, signature);
                        }
                    } else {
                        // increase unfinished if signature or
                        // photo or id scanned is required but missing
                        unfinished++;
                    }

                }
            }
        }
        return unfinished;
    }

    private void setNextPackageInTransit() {
        // CreateTrackingLogAsync is run with no arguments, and what it records is decided inside
        // it. saveLogs starts it on every finish, including when items are unfinished.
        CreateTrackingLogAsync task = new CreateTrackingLogAsync(getContext());
        task.execute();
    }

    private void saveLogs() {
        int unfinished = 0;
        // The save methods run on the calling thread. unfinished is assigned rather than added to.
        // Because initAdapter creates at most one delivery group, the value ends up as that
        // group's count.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(i);
            if (!group.action_type.equalsIgnoreCase("delivery")) {
                savePickups(group.packs);
            } else {
                unfinished = saveDeliveries(group.packs);
            }
        }
        // Both steps run after everything complete has been saved, before the user is asked about
        // unfinished items.
        setNextPackageInTransit();
        BgServicesStarter.activate(getActivity());

        // Logs for complete items are already written at this point. Yes refreshes the sprint list
        // without resetting sync times, and No leaves the user on this screen. The plural message
        // is used when more than one item is unfinished.
        if (unfinished > 0) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(unfinished > 1 ? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {

                            // update sprints
                            SprintListViewData.getInstance(getContext()).update(sprintListViewDataCb);
                        }

                        @Override
                        public void onNoPress() {
                        }
                    });

        } else {

            // reset last sync and check details, then update sprints
            AppSettingsUtils.setLastSync(getContext(), 0L);
            AppStateUtils.setLastShownCheckDetails(getContext(), 0L);
            SprintListViewData.getInstance(getContext()).update(sprintListViewDataCb);
        }
    }

    /**
     * Runs after a sprint list update. If the fragment is still attached, it notifies the host
     * callback, leaves this screen, and then runs TrackingLogService with this fragment's TAG.
     */
    private ISprintListViewDataCallback sprintListViewDataCb = new ISprintListViewDataCallback() {
        @Override
        public void onUpdateData() {
            if (!isAdded()) {
                return;
            }
            if (callbackRef != null) {
                IPhoneFinishSprintFragmentCallback callback = callbackRef.get();
                if (callback != null) {
                    callback.onSavedData();
                }
            }
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);
        }
    };

    /**
     * Nothing happens if packs is null. Otherwise the flag is set before the task starts, so a
     * resume that arrives while the task is still running does not start a second one.
     */
    private void saveArrived() {
        if (packs != null) {
            saveArrived = true;
            SaveArrivedTask task = new SaveArrivedTask();
            task.execute();
        }
    }

    /**
     * An inner AsyncTask that reads the fragment's packs and context from a background thread. It
     * makes one saveArrivedAtDestination call per pack, in list order.
     */
    private class SaveArrivedTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            final Context context = getContext();
            for (int i = 0; i < packs.size(); i++) {
                final PackageDataModel pack = packs.get(i);
                PackageDataUtil.saveArrivedAtDestination(context, pack);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // saveArrived set the flag before the task started. Setting it here leaves it true
            // once the work is done.
            saveArrived = true;
        }
    }
}
