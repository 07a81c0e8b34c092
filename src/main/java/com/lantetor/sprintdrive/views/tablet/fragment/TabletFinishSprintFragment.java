/*
 * Shows a tablet screen for finishing a sprint, where the driver's packages are grouped into one
 * delivery group and one pickup group. The groups are shown in an expandable list next to a scan
 * panel. The adapter and the local broadcasts report which group is active, and that group is
 * passed to the scan panel, dialogs and sub-screens. Pressing Finish writes tracking logs to the
 * local database for scanned items, then starts background services and the tracking log upload.
 * The package list must be supplied through setPacks before onCreate, or it is restored from the
 * saved state.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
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
import com.lantetor.sprintdrive.views.tablet.fragment.callbacks.ITabletFinishSprintFragmentCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Acts as the adapter's controller, so the list rows' call, scan, print and addons buttons land
 * here.
 */
public class TabletFinishSprintFragment extends BaseFragment implements ITabletFinishSprintFragmentAdapterController {

    /**
     * Used as this fragment's tag, as the log tag, and as the name passed to openFragment and to
     * TrackingLogService.
     */
    public static final String TAG = TabletFinishSprintFragment.class.getSimpleName();
    /**
     * Bundle key under which the package list is kept as a Gson JSON string across recreation.
     */
    private static final String STATE_PACKS = "packs";


    /**
     * Raw input for initAdapter. It has to be non-null by onCreate, either from setPacks or from
     * the saved state.
     */
    private List<PackageDataModel> packs;

    private ExpandableListView listView;
    private TabletFinishSprintFragmentAdapter adapter;

    private TabletFinishSprintScanFragment scanFragment;

    private ITabletFinishSprintFragmentCallback callback;

    /**
     * Items already written to the database in this fragment's lifetime, so pressing Finish again
     * does not log them twice. Membership goes by reference, not by equals, so two distinct items
     * that compare equal are each tracked separately.
     */
    private final Set<FinishSprintGroupItemModel> savedItems =
            Collections.newSetFromMap(new IdentityHashMap<FinishSprintGroupItemModel, Boolean>());


    /**
     * Redraws the rows when a scan changes an item's state.
     */
    private BroadcastReceiver scanUpdateBr =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter!=null) { adapter.notifyDataSetChanged(); }
        }
    };

    private BroadcastReceiver deliveryNotesBr =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Always works on the group the adapter marks as active, which is the one currently
            // expanded.
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletDeliveryNotesDialog dialog = new TabletDeliveryNotesDialog();
            dialog.setGroup(group);
            dialog.setRetainInstance(true);
            dialog.show(getChildFragmentManager(),TabletDeliveryNotesDialog.TAG);
        }
    };

    private BroadcastReceiver showAddNotesBr =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletAddNotesDialog dialog = new TabletAddNotesDialog();
            dialog.setGroup(group);
            dialog.setRetainInstance(true);
            dialog.show(getChildFragmentManager(),TabletAddNotesDialog.TAG);
        }
    };

    private BroadcastReceiver showAddonsBr =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
            TabletAddonsFragment fragment = new TabletAddonsFragment();
            fragment.setGroup(group);
            fragment.setOnlyRequired(true);
            ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, TabletAddonsFragment.TAG, true, TabletFinishSprintFragment.TAG);

        }
    };




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the list is read back before initAdapter runs, because initAdapter needs
        // it to build the groups.
        if (savedInstanceState != null) {
            packs = new Gson().fromJson(savedInstanceState.getString(STATE_PACKS), new TypeToken<List<PackageDataModel>>() {}.getType());
        }
        initAdapter();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PACKS, new Gson().toJson(packs));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The layout is inflated without a parent, so its root layout params are not applied from
        // a container.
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
                saveLogs();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[0], new TextView[]{btnCancel, btnFinish}, new TextView[0]);

        listView = (ExpandableListView) v.findViewById(R.id.listView);
        // Removes the default expand arrow and makes child dividers transparent.
        listView.setGroupIndicator(null);
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        sd.getPaint().setColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.ss_transparent));
        listView.setChildDivider(sd);
        listView.setAdapter(adapter);
        // Expands the first group, which is the delivery group when one exists. This runs before
        // the expand listener is set, so setActiveGroup at the end of this method does the first
        // hand-off to the scan panel.
        listView.expandGroup(0);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so tapping the active group cannot collapse
                // it. Tapping another group falls through to the default handling, which expands
                // it.
                return adapter.getActive() == groupPosition;
            }

        });
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps exactly one group open. For example, with delivery at 0 active, expanding
                // pickup at 1 collapses 0, marks 1 active and gives the pickup group to the scan
                // panel.
                int last=adapter.getActive();
                listView.collapseGroup(last);
                adapter.setActive(groupPosition);
                setActiveGroup();
            }
        });

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // The scan panel must exist before setActiveGroup below, which hands it the active group
        // directly, without waiting for the transaction.
        scanFragment =  new TabletFinishSprintScanFragment();
        ft.replace(R.id.llDetailsPanel, scanFragment, TabletFinishSprintScanFragment.TAG);
        ft.commit();

        setActiveGroup();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_finish_sprints)));

        // The flag exists between onResume and onStop, and the four receivers between onResume
        // and onPause, matching the teardown there.
        AppData.getInstance().setFinishingSprint(true);

        // Refreshes rows that may have changed while other screens, such as addons or print, were
        // on top.
        adapter.notifyDataSetChanged();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        bm.registerReceiver(scanUpdateBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SCAN_UPDATE.getValue()));
        bm.registerReceiver(deliveryNotesBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_DELIVERY_NOTES.getValue()));
        bm.registerReceiver(showAddNotesBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_ADD_NOTES.getValue()));
        bm.registerReceiver(showAddonsBr, new IntentFilter(TabletFinishSprintFragmentBroadcast.SHOW_ADDONS.getValue()));

    }

    @Override
    public void onPause() {
        // Unregisters the same four receivers registered in onResume.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        bm.unregisterReceiver(scanUpdateBr);
        bm.unregisterReceiver(deliveryNotesBr);
        bm.unregisterReceiver(showAddNotesBr);
        bm.unregisterReceiver(showAddonsBr);
        super.onPause();
    }

    @Override
    public void onStop() {
        // Undoes the drawer indicator change made in onResume.
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setCallback(ITabletFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setPacks(List<PackageDataModel> packs) { this.packs = packs;  }

    /**
     * Splits packs by action_type. Packs equal to "delivery", compared without case, go to group
     * id 0, and every other pack goes to group id 1. Each group takes its name and phone number
     * from its first pack. The items are sorted, and the delivery group is listed before the
     * pickup group. A group with no packs is left out, so with only pickups the pickup group sits
     * at position 0.
     */
    private void initAdapter() {
        int i;
        FinishSprintModel delivery_group = null;
        FinishSprintModel pickup_group = null;
        for (i = 0; i < packs.size(); i++) {
            PackageDataModel pack = packs.get(i);
            if (pack.action_type.equalsIgnoreCase("delivery")) {
                if (delivery_group == null) {
                    delivery_group = new FinishSprintModel(0L, pack.action_type, new ArrayList<FinishSprintGroupItemModel>());
                    delivery_group.full_name = pack.full_name;
                    delivery_group.contact_number = pack.phone_number;
                }
                delivery_group.packs.add(new FinishSprintDeliveryGroupItemModel(pack));
            } else {
                if (pickup_group == null) {
                    pickup_group = new FinishSprintModel(1L, pack.action_type, new ArrayList<FinishSprintGroupItemModel>());
                    pickup_group.full_name = pack.full_name;
                    pickup_group.contact_number = pack.phone_number;
                }
                pickup_group.packs.add(new FinishSprintPickupGroupItemModel(pack));
            }
        }
        List<FinishSprintModel> groups = new ArrayList<FinishSprintModel>();
        if (delivery_group != null) { Collections.sort(delivery_group.packs); groups.add(delivery_group); }
        if (pickup_group != null) { Collections.sort(pickup_group.packs); groups.add(pickup_group); }
        adapter = new TabletFinishSprintFragmentAdapter(getActivity().getApplicationContext(), groups, this);

    }

    /**
     * Left empty.
     */
    @Override
    public void onPressCall() {

    }

    /**
     * Left empty.
     */
    @Override
    public void onPressScan() {

    }

    @Override
    public void onPressPrint() {

        // Opens the label printing screen for the active group.
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        TabletPrintLabelFragment fragment = new TabletPrintLabelFragment();
        fragment.setGroup(group);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, TabletPrintLabelFragment.TAG, true, TAG);


    }

    @Override
    public void onPressAddons() {

        Log.d(TAG, "onPressAddons");
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        TabletAddonsFragment fragment = new TabletAddonsFragment();
        fragment.setGroup(group);
        fragment.setOnlyRequired(false);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, TabletAddonsFragment.TAG, true, TAG);


    }

    /**
     * Counts as changed if any item in any group is scanned, including items already saved.
     */
    private boolean hasChanges() {

        for (int i = 0; i < adapter.getGroupCount(); i++) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(i);
            for (FinishSprintGroupItemModel pack : group.packs) {
                if (pack.is_scanned) {
                    return true;
                }
            }
        }
        return false;
    }

    private void promptForExit() {

        // Asks for confirmation before leaving only when scans would be lost. With nothing scanned
        // it goes straight back.
        if (hasChanges()) {
            DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning), getString(R.string.dialog_message_cancel_finish_sprint),
                    getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            getActivity().onBackPressed();
                        }

                        @Override
                        public void onNoPress() { }
                    });
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Writes one picked up tracking log per item that is scanned, has a sprint tag and is not yet
     * saved. The log type id is found by looking up the type's name in the database table and
     * parsing the result.
     */
    private void savePickups(List<FinishSprintGroupItemModel> items) {

        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> tracking_log_types = db.getTrackingLogTypes();
        Long log_picked_up = Long.parseLong(tracking_log_types.get(TrackingLogType.PICKED_UP.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        // Without a known location, coordinates are stored as the string "0".
        String latitude = "0";
        String longitude = "0";
        if (appData.getCurrentLocation() != null) {
            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
        }

        FinishSprintPickupGroupItemModel pickup;

        for (int i = 0; i < items.size(); i++) {

            pickup = (FinishSprintPickupGroupItemModel) items.get(i);
            // The cast assumes every item in this list was built as a pickup item, which
            // initAdapter ensures for non-delivery groups.
            if (!pickup.is_scanned || pickup.sprint_tag == null || savedItems.contains(pickup)) { continue; }

            PackageTrackingLogModel tracking_log = new PackageTrackingLogModel();
            tracking_log.package_id = pickup.pack.package_id;
            tracking_log.sprint_id = pickup.pack.sprint_id;
            tracking_log.package_tracking_log_type_id = log_picked_up;
            tracking_log.latitude = latitude;
            tracking_log.longitude = longitude;
            tracking_log.current_speed = 0L; //Hardcode
            // The scanned sprint tag is stored as the log's RFID code, so items without one are
            // skipped above.
            tracking_log.rfid_tag_code = pickup.sprint_tag;
            db.saveTrackingLog(driver_id, tracking_log);
            savedItems.add(pickup);
        }
    }

    /**
     * Writes a delivered log for each scanned, unsaved delivery whose addon requirements are met.
     * It returns how many scanned deliveries failed those requirements. Unscanned items are
     * neither saved nor counted.
     */
    private int saveDeliveries(List<FinishSprintGroupItemModel> items) {

        int num_unfinished = 0;

        AppData appData = AppData.getInstance();
        SprintDriveDb db = SprintDriveDb.getInstance(getActivity().getApplicationContext());
        Hashtable<String, String> tracking_log_types = db.getTrackingLogTypes();
        Long log_delivered = Long.parseLong(tracking_log_types.get(TrackingLogType.DELIVERED.getValue()));
        Long driver_id = appData.getUserData().driver_id;

        // Addon definitions for the driver's operating location, keyed by addon id. They are used
        // to look up each package addon's requirements.
        HashMap<Long, AddonModel> addonMap = db.getAddonMap(appData.getUserData().operating_location_id);

        FinishSprintDeliveryGroupItemModel delivery;


        for (int i = 0; i < items.size(); i++) {

            delivery = (FinishSprintDeliveryGroupItemModel) items.get(i);
            if (delivery.is_scanned && !savedItems.contains(delivery)) {

                boolean signature_ok = true;
                boolean photo_ok = true;
                boolean id_ok = true;

                PackageDataModel pack = delivery.pack;
                // A requirement only turns on when some addon asks for it, and it is then met by a
                // non-empty signature, a non-empty photo or a scanned ID. For example, a pack with
                // two addons where only one has signature_required 1, and an empty signature, ends
                // with signature_ok false, so the delivery is counted as unfinished.
                for (PackageAddonModel pack_addon : pack.addons) {

                    AddonModel addon = addonMap.get(pack_addon.addon_id);
                    if (addon.signature_required > 0) {
                        signature_ok = false;
                        if (delivery.signature != null  && delivery.signature.length() > 0) {
                            signature_ok = true;
                        }
                    }
                    if (addon.photo_required > 0) {
                        photo_ok = false;
                        if (delivery.photo != null  && delivery.photo.length() > 0) {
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

                String latitude = "0";
                String longitude = "0";
                // The location is read again for each delivery, so each log carries the position
                // at the time it was written.
                if (appData.getCurrentLocation() != null) {
                    latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                    longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                }

                if (signature_ok && photo_ok && id_ok) {

                    PackageTrackingLogModel tracking_log = new PackageTrackingLogModel();
                    Long package_id = delivery.pack.package_id;
                    Long sprint_id = delivery.pack.sprint_id;
                    tracking_log.package_id = package_id;
                    tracking_log.sprint_id = sprint_id;
                    tracking_log.package_tracking_log_type_id = log_delivered;
                    tracking_log.latitude = latitude;
                    tracking_log.longitude = longitude;
                    tracking_log.current_speed = 0L; //Hardcode
                    if (delivery.notes != null) {
                        tracking_log.notes = delivery.notes;
                    }
                    db.saveTrackingLog(driver_id, tracking_log);
                    // The item is marked saved right after its log is written, and its attachments
                    // are stored after that, keyed by package id.
                    savedItems.add(delivery);


                    if (delivery.photo != null && delivery.photo.length() > 0) {
                        db.savePackagePhotoAttachment(package_id, delivery.photo);

                    }

                    if (delivery.signature != null && delivery.signature.length() > 0) {

                        db.savePackageSignatureAttachment(package_id, delivery.signature);
                    }
                } else {
                    // Unfinished items stay out of savedItems, so a later Finish, after the driver
                    // adds the missing signature, photo or ID, can still save them.
                    num_unfinished++;
                }

            }

        }
        return num_unfinished;
    }

    private void saveLogs() {

        // There is at most one delivery group, so the assignment below leaves this holding that
        // group's count.
        int num_unfinished = 0;
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            FinishSprintModel group = (FinishSprintModel) adapter.getGroup(i);
            if (!group.action_type.equalsIgnoreCase("delivery")) {
                savePickups(group.packs);

            } else {
                num_unfinished = saveDeliveries(group.packs);

            }
        }

        // The background services are started whether or not the driver confirms the warning
        // below.
        Intent serviceIntent = new Intent(getActivity(), BgServicesStarter.class);
        getActivity().startService(serviceIntent);

        // For example, three scanned deliveries with one missing a required photo give two saved
        // logs and a count of 1, which shows the singular message. Saying No keeps the driver here
        // with the two logs already stored.
        if (num_unfinished > 0) {
            DialogUtils.showConfirmationDialog(getActivity(), getString(R.string.dialog_title_warning),
                    getString(num_unfinished>1?R.string.dialog_message_submit_unfinished_sprints:R.string.dialog_message_submit_unfinished_sprint),
                    getString(R.string.button_yes), getString(R.string.button_no), new IConfirmDialogListener() {
                        @Override
                        public void onYesPress() {
                            // Leaves the screen, runs the tracking log service, and then notifies
                            // the callback if one was set.
                            getActivity().onBackPressed();
                            TrackingLogService.getInstance(getActivity()).execute(TAG);
                            if (callback != null) callback.onSavedData();
                        }

                        @Override
                        public void onNoPress() { }
                    });

        } else  {
            getActivity().onBackPressed();
            TrackingLogService.getInstance(getActivity()).execute(TAG);
            if (callback != null) callback.onSavedData();

        }
    }

    /**
     * Gives the adapter's active group to the scan panel. It needs both adapter and scanFragment
     * to be set, so it only runs from onCreateView onward.
     */
    private void setActiveGroup() {
        FinishSprintModel group = (FinishSprintModel) adapter.getGroup(adapter.getActive());
        scanFragment.setGroup(group);

    }


}
