/*
 * Runs a guided finish-sprint screen on tablets: the packages passed in through setPacks are split
 * into a delivery group and a pickup group, and the expandable list shows only one of them,
 * starting with deliveries when any exist. A child scan fragment in the details panel is kept
 * pointed at the active group through setActiveGroup. While the screen is resumed, local
 * broadcasts open the notes and add-ons screens, switch to the pickup group, or trigger a save.
 * Saving writes tracking logs and attachments to the local database, then starts the background
 * services and the tracking log service. setPacks has to be called before onCreate, because
 * initGroups reads the list there.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.PackageAddonModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.PackageTrackingLogModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.BgServicesStarter;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletFinishSprintFragmentAdapter;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.controller.ITabletFinishSprintFragmentAdapterController;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletFinishSprintFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.broadcast.TabletGuidedUIFinishSprintFragmentBroadcast;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIAddNotesDialogCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIAddonsFragmentCallback;
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletGuidedUIDeliveryNotesDialogCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as its own adapter controller and as the callback for the add-ons fragment and both notes
 * dialogs, so the results of those screens come back into this fragment.
 */
public class TabletGuidedUIFinishSprintFragment extends BaseFragment implements
        ITabletFinishSprintFragmentAdapterController,
        ITabletGuidedUIAddonsFragmentCallback,
        ITabletGuidedUIDeliveryNotesDialogCallback,
        ITabletGuidedUIAddNotesDialogCallback {
    /**
     * Used both as the log tag and as the back-stack name passed to openFragment when child
     * screens are opened on top of this one.
     */
    public static final String TAG = TabletGuidedUIFinishSprintFragment.class.getSimpleName();

    /**
     * Built by initAdapter in onCreate and again on a mode switch, each time over a list holding
     * exactly one group, so the list view shows a single group at position 0.
     */
    private TabletFinishSprintFragmentAdapter adapter;
    private ExpandableListView listView;

    /**
     * Input supplied by setPacks; it is read only once, by initGroups during onCreate.
     */
    private List<PackageDataModel> packs;
    /**
     * Filled by initGroups; either one stays null when no package of that kind was passed in. The
     * delivery group is created with id 0 and the pickup group with id 1.
     */
    private FinishSprintModel deliveryGroup, pickupGroup;

    /**
     * True while the adapter shows the delivery group. Only initGroups sets it to true, when at
     * least one delivery exists, and switchScanMode sets it to false.
     */
    private boolean isDeliveryMode;

    /**
     * Optional; it receives onSavedData after a save, and the call is skipped when it is null.
     */
    private ITabletFinishSprintFragmentCallback callback;

    /**
     * Created in onCreateView. setActiveGroup dereferences it, so it must be assigned before that
     * method first runs.
     */
    private TabletFinishSprintScanFragment scanFragment;

    /**
     * Holds the items already written to the database. Items are compared by identity rather than
     * equals. Saves can run several times, from the Finish button, the pickup broadcast or
     * finishSprints, so this set makes each item's log be written at most once. Deliveries missing
     * required add-ons stay out of the set and are checked again on the next save.
     */
    private final Set<FinishSprintGroupItemModel> savedItems = Collections.newSetFromMap(new IdentityHashMap<FinishSprintGroupItemModel, Boolean>());

    /**
     * Redraws the rows when a scan changes item state; the null check covers a broadcast that
     * arrives before an adapter exists.
     */
    private BroadcastReceiver scanUpdateBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Opens the delivery notes dialog for the active group as a child fragment. The retained
     * instance keeps the dialog across activity re-creation, and its result comes back through
     * this fragment's dialog callback.
     */
    private BroadcastReceiver deliveryNotesBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletGuidedUIDeliveryNotesDialog fragment = new TabletGuidedUIDeliveryNotesDialog();
            fragment.setCallback(TabletGuidedUIFinishSprintFragment.this);
            fragment.setGroup(group);
            fragment.setRetainInstance(true);
            fragment.show(getChildFragmentManager(), TabletGuidedUIDeliveryNotesDialog.TAG);
        }
    };

    /**
     * Works like the delivery notes receiver, but opens the add-notes dialog for the active group.
     */
    private BroadcastReceiver showAddNotesBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletGuidedUIAddNotesDialog fragment = new TabletGuidedUIAddNotesDialog();
            fragment.setCallback(TabletGuidedUIFinishSprintFragment.this);
            fragment.setGroup(group);
            fragment.setRetainInstance(true);
            fragment.show(getChildFragmentManager(), TabletAddNotesDialog.TAG);
        }
    };

    /**
     * Opens the add-ons screen in the main content area, limited to required add-ons. It is added
     * to the back stack under this fragment's tag, so going back returns here.
     */
    private BroadcastReceiver showAddonsBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletGuidedUIAddonsFragment fragment = new TabletGuidedUIAddonsFragment();
            fragment.setCallback(TabletGuidedUIFinishSprintFragment.this);
            fragment.setGroup(group);
            fragment.setOnlyRequired(true);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletGuidedUIAddonsFragment.TAG, true, TabletGuidedUIFinishSprintFragment.TAG);
        }
    };

    /**
     * Switches from the delivery group to the pickup group after a 1000 ms delay, posted through a
     * Handler on the thread that received the broadcast. switchScanMode checks isAdded in case the
     * fragment was removed during the wait.
     */
    private BroadcastReceiver changeModeBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    switchScanMode();
                }
            }, 1000);
        }
    };

    /**
     * Saves as soon as the pickup side reports that everything is scanned, the same path the
     * Finish button takes.
     */
    private BroadcastReceiver pickupAllScannedBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            saveLogs();
        }
    };

    /**
     * Returning true consumes the click, so tapping the group that is already active does not
     * collapse it; a tap on any other group falls through to the default expand.
     */
    private ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView adapterView, View view, int groupPosition, long row) {
            return adapter.getActive() == groupPosition;
        }
    };

    /**
     * Keeps only one group open: it collapses the previously active group, moves the adapter's
     * active index, and then points the scan fragment at the new group.
     */
    private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
        @Override
        public void onGroupExpand(int groupPosition) {
            int lastActive = adapter.getActive();
            listView.collapseGroup(lastActive);
            adapter.setActive(groupPosition);

            setActiveGroup();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initGroups();
        initAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_finish_sprint, null);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptForExit();
            }
        });
        Button btnFinish = (Button) v.findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finish saves straight away; any unfinished deliveries are reported afterwards by
                // saveLogs through its confirmation dialog.
                saveLogs();
            }
        });
        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnCancel, btnFinish}, new TextView[]{});

        listView = (ExpandableListView) v.findViewById(R.id.listView);
        // Removes the default expand arrow, and the transparent child divider hides the lines
        // between child rows.
        listView.setGroupIndicator(null);
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ss_transparent));
        listView.setChildDivider(sd);

        listView.setAdapter(adapter);
        // The only group is expanded before the listeners are attached, so the expand listener
        // does not fire for this first expansion.
        listView.expandGroup(0);
        listView.setOnGroupClickListener(onGroupClickListener);
        listView.setOnGroupExpandListener(onGroupExpandListener);

        // The scan fragment replaces whatever is in the details panel. Commit is asynchronous, but
        // the instance is assigned immediately, so setActiveGroup below can already hand it the
        // group.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        scanFragment = new TabletFinishSprintScanFragment();
        ft.replace(R.id.llDetailsPanel, scanFragment, TabletFinishSprintScanFragment.TAG);
        ft.commit();

        setActiveGroup();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the drawer toggle while this screen is showing; onStop turns it back on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints)));

        // The finishing-sprint flag is set while this screen is resumed and cleared in onStop.
        // Receivers are registered here and unregistered in onPause.
        AppData.getInstance().setFinishingSprint(true);

        // Refreshes the rows in case item state changed while another screen, such as add-ons or
        // label printing, was on top.
        adapter.notifyDataSetChanged();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(scanUpdateBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SCAN_UPDATE.getValue()));
        localBroadcastManager.registerReceiver(deliveryNotesBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_DELIVERY_NOTES.getValue()));
        localBroadcastManager.registerReceiver(showAddNotesBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_ADD_NOTES.getValue()));
        localBroadcastManager.registerReceiver(showAddonsBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_ADDONS.getValue()));
        localBroadcastManager.registerReceiver(changeModeBr, new IntentFilter(TabletGuidedUIFinishSprintFragmentBroadcast.CHANGE_MODE.getValue()));
        localBroadcastManager.registerReceiver(pickupAllScannedBr, new IntentFilter(TabletGuidedUIFinishSprintFragmentBroadcast.PICKUP_ALL_SCANNED.getValue()));
    }

    @Override
    public void onPause() {
        // Every receiver registered in onResume is removed here, so broadcasts sent while another
        // screen covers this one are not handled.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(scanUpdateBr);
        localBroadcastManager.unregisterReceiver(deliveryNotesBr);
        localBroadcastManager.unregisterReceiver(showAddNotesBr);
        localBroadcastManager.unregisterReceiver(showAddonsBr);
        localBroadcastManager.unregisterReceiver(changeModeBr);
        localBroadcastManager.unregisterReceiver(pickupAllScannedBr);

        super.onPause();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setCallback(ITabletFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    /**
     * Must be called before the fragment is created, because the list is read only in initGroups.
     */
    public void setPacks(List<PackageDataModel> packs) {
        this.packs = packs;
    }

    /**
     * Splits packs by action_type: the value "delivery", in any letter case, goes to the delivery
     * group, and every other value goes to pickup. Each group is created by its first package,
     * which also supplies the group's name and phone number. Example: packs [pickup A, delivery B,
     * delivery C] give a delivery group headed by B holding B and C, and a pickup group headed by
     * A holding A, and isDeliveryMode becomes true.
     */
    private void initGroups() {
        deliveryGroup = pickupGroup = null;

        PackageDataModel pack;
        for (int i = 0; i < packs.size(); i++) {
            pack = packs.get(i);

            if (pack.action_type.equalsIgnoreCase("delivery")) {
                if (deliveryGroup == null) {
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

        if (deliveryGroup != null) {
            isDeliveryMode = true;
            // Sorting relies on the natural ordering of the item models.
            Collections.sort(deliveryGroup.packs);
        } else {
            isDeliveryMode = false;
        }

        if (pickupGroup != null) {
            Collections.sort(pickupGroup.packs);
        }
    }

    private void initAdapter() {
        List<FinishSprintModel> groups = new ArrayList<>();
        // Only the group for the current mode goes into the adapter; when there are no deliveries,
        // the screen starts on pickups.
        if (isDeliveryMode) {
            groups.add(deliveryGroup);
        } else {
            groups.add(pickupGroup);
        }

        adapter = new TabletFinishSprintFragmentAdapter(getActivity().getApplicationContext(), groups, this);
    }

    @Override
    public void onPressCall() {}

    @Override
    public void onPressScan() {}

    @Override
    public void onPressPrint() {
        // Opens the label printing screen for the active group on the back stack, so going back
        // returns here.
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        TabletPrintLabelFragment fragment = new TabletPrintLabelFragment();
        fragment.setGroup(group);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletPrintLabelFragment.TAG, true, TAG);
    }

    @Override
    public void onPressAddons() {
        Log.d(TAG, "onPressAddons");

        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        TabletGuidedUIAddonsFragment fragment = new TabletGuidedUIAddonsFragment();
        fragment.setCallback(this);
        fragment.setGroup(group);
        fragment.setOnlyRequired(false);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, TabletGuidedUIAddonsFragment.TAG, true, TAG);
    }

    /**
     * Counts as changed once any package in either group is scanned; it checks both groups, not
     * only the one on screen.
     */
    private boolean hasChanges() {
        FinishSprintModel group;

        FinishSprintModel[] groups = {deliveryGroup, pickupGroup};

        for (int i = 0; i < groups.length; i++) {
            group = groups[i];
            if (group == null) {
                continue;
            }
            for (FinishSprintGroupItemModel pack : group.packs) {
                if (pack.is_scanned) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Leaves through the activity's back handling. A confirmation is asked only when something has
     * been scanned, and answering no keeps the screen as it is.
     */
    private void promptForExit() {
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
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onNoPress() {

                        }
                    }
            );
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Writes one picked-up tracking log for each scanned pickup that has a tag and is not yet in
     * savedItems, then records the item there. Location falls back to "0" for both coordinates
     * when no fix is known, and speed is written as 0. Pickups have no add-on checks, so they
     * never add to the unfinished count.
     */
    private void savePickups(List<FinishSprintGroupItemModel> items) {
        FinishSprintPickupGroupItemModel pickup;

        AppData appData = AppData.getInstance();

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        // Log type ids come back as strings keyed by type value, so the picked-up id is parsed
        // once, before the loop.
        Long log_picked_up = Long.parseLong(trackingLogTypes.get(TrackingLogType.PICKED_UP.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        String latitude = "0";
        String longitude = "0";
        if (appData.getCurrentLocation() != null) {
            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
        }

        for (int i = 0; i < items.size(); i++) {
            pickup = (FinishSprintPickupGroupItemModel) items.get(i);
            // Scanned pickups without a tag are skipped and remain pending for a later save. The
            // cast above relies on initGroups putting only pickup items in this group.
            if (!pickup.is_scanned || pickup.sprint_tag == null || savedItems.contains(pickup)) {
                continue;
            }

            PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
            trackingLog.package_id = pickup.pack.package_id;
            trackingLog.sprint_id = pickup.pack.sprint_id;
            trackingLog.package_tracking_log_type_id = log_picked_up;
            trackingLog.latitude = latitude;
            trackingLog.longitude = longitude;
            trackingLog.current_speed = 0L;
            trackingLog.rfid_tag_code = pickup.sprint_tag;

            db.saveTrackingLog(driver_id, trackingLog);
            savedItems.add(pickup);
        }
    }

    // Returns the number of scanned deliveries whose required add-ons are missing
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {
        // Each scanned delivery not yet saved is checked against its package's add-ons, looked up
        // in the add-on map for the driver's operating location. Example: a package with one
        // add-on that needs a signature and another that needs a photo, with a signature but no
        // photo, leaves photo_ok false. Nothing is written, the item stays out of savedItems, and
        // unfinished goes up by one, so the next save checks it again.
        FinishSprintDeliveryGroupItemModel delivery;
        int unfinished = 0;

        AppData appData = AppData.getInstance();

        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
        Long log_delivered = Long.parseLong(trackingLogTypes.get(TrackingLogType.DELIVERED.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

        for (int i = 0; i < items.size(); i++) {
            delivery = (FinishSprintDeliveryGroupItemModel) items.get(i);
            if (!delivery.is_scanned || savedItems.contains(delivery)) {
                continue;
            }

            // Each flag starts true, and only an add-on that demands that proof can turn it false.
            // Every add-on needing the same proof re-checks the same field, so the result does not
            // depend on the order of the add-ons.
            boolean signature_ok = true;
            boolean photo_ok = true;
            boolean id_ok = true;

            PackageDataModel pack = delivery.pack;
            for (PackageAddonModel packAddon : pack.addons) {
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

            // Location is read for each item, defaulting to "0" strings when no fix is known.
            String latitude = "0";
            String longitude = "0";
            if (appData.getCurrentLocation() != null) {
                latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                longitude = Double.toString(appData.getCurrentLocation().getLongitude());
            }

            // Only complete deliveries are written: the delivered log with notes when present,
            // then the photo and signature attachments when non-empty, all keyed by the package
            // id.
            if (signature_ok && photo_ok && id_ok) {
                PackageTrackingLogModel trackingLog = new PackageTrackingLogModel();
                Long package_id = delivery.pack.package_id;
                Long sprint_id = delivery.pack.sprint_id;

                trackingLog.package_id = package_id;
                trackingLog.sprint_id = sprint_id;
                trackingLog.package_tracking_log_type_id = log_delivered;
                trackingLog.latitude = latitude;
                trackingLog.longitude = longitude;
                trackingLog.current_speed = 0L;
                if (delivery.notes != null) {
                    trackingLog.notes = delivery.notes;
                }

                db.saveTrackingLog(driver_id, trackingLog);

                String photo = delivery.photo;
                if (photo != null && photo.length() > 0) {
                    db.savePackagePhotoAttachment(package_id, photo);
                }

                String signature = delivery.signature;
                if (signature != null && signature.length() > 0) {
                    db.savePackageSignatureAttachment(package_id, signature);
                }
                savedItems.add(delivery);
            } else {
                unfinished++;
            }
        }

        return unfinished;
    }

    /**
     * Writes logs for the delivery and pickup groups that the fragment keeps (the adapter holds only
     * the active one). The unfinished count comes from the delivery group.
     */
    private void saveLogs() {
        Log.d(TAG, "saveLogs");

        int unfinishedCount = 0;

        // Deliveries are saved before pickups.
        if (deliveryGroup != null) {
            unfinishedCount = saveDeliveries(deliveryGroup.packs);
        }
        if (pickupGroup != null) {
            savePickups(pickupGroup.packs);
        }

        // Services are started after every save, even when the warning below keeps the user on
        // this screen.
        Intent intent = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(intent);

        // With unfinished deliveries, the user decides whether to leave anyway; a count of 2 picks
        // the plural message and 1 the singular. Choosing no keeps the screen open with the
        // complete items already saved, and a later save skips them through savedItems.
        if (unfinishedCount > 0) {
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_warning),
                    getString(unfinishedCount > 1 ? R.string.dialog_message_submit_unfinished_sprints : R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            getActivity().onBackPressed();
                            TrackingLogService.getInstance(getActivity()).execute(TabletGuidedUIFinishSprintFragment.TAG);

                            if (callback != null) {
                                callback.onSavedData();
                            }
                        }

                        @Override
                        public void onNoPress() {
                        }
                    }
            );
        } else {
            // Leaves the screen, runs the tracking log service under this fragment's tag, and
            // tells the callback that the data was saved.
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);

            if (callback != null) {
                callback.onSavedData();
            }
        }
    }

    private void setActiveGroup() {
        // Hands the adapter's active group to the scan fragment; this runs on view creation, on
        // group expand and on a mode switch, so scans apply to the group being shown.
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        scanFragment.setGroup(group);
    }

    @Override
    public boolean hasPickup() {
        // True when at least one non-delivery package was passed in.
        boolean pickups = pickupGroup != null;
        Log.d(TAG, "hasPickup=" + pickups);
        return pickups;
    }

    @Override
    public void switchScanMode() {
        // Moves from deliveries to pickups by building a new adapter over the pickup group; the
        // isAdded check covers the delayed call from the mode broadcast.
        if (!isAdded()) {
            return;
        }

        Log.d(TAG, "switchScanMode");
        isDeliveryMode = false;
        initAdapter();

        // The view work runs on the UI thread, whichever thread calls switchScanMode. Listeners
        // are detached while the adapter is swapped and group 0 is expanded, so the expand
        // listener does not fire for that expansion, and they are attached again afterwards.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setOnGroupClickListener(null);
                listView.setOnGroupExpandListener(null);

                listView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                listView.expandGroup(0);

                listView.setOnGroupClickListener(onGroupClickListener);
                listView.setOnGroupExpandListener(onGroupExpandListener);

                setActiveGroup();
            }
        });
    }

    @Override
    public void finishSprints() {
        // Adapter-driven entry into the same save that the Finish button performs.
        Log.d(TAG, "finishSprints");
        saveLogs();
    }
}
