/*
 * Shows the driver's current load list as a selectable list and sends the chosen package on to
 * detail, direction or finish screens. A refresh starts a LoadListSyncManager; its callbacks
 * update the title, ask the adapter to reload packages and start TrackingLogService, and the
 * adapter callback onUpdatePackages then redraws the empty-list hint and repeats the pickup and
 * notes checks. The adapter's selected position is shared state read by the finish, details and
 * directions handlers. The leftWarehouseDialog flag keeps repeated checks from stacking the
 * leave-warehouse prompt. Each resume registers a local broadcast receiver, which onPause removes,
 * and schedules a sync once the stored last sync is ten minutes old or more.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetSprintDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.LoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneSprintListFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.SaveTrackingLogsForPackagesTask;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneMultiStageMainMenuFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneSprintListFragmentAdapterCallback;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the sprint list and acts as callback target for its adapter and for the finish and
 * multi-stage screens it opens, so results from those screens come back here to refresh the list.
 */
public class PhoneSprintListFragment extends BaseFragment implements
        IPhoneSprintListFragmentAdapterCallback,
        IPhoneFinishSprintFragmentCallback, IPhoneMultiStageMainMenuFragmentCallback {
    /**
     * Used as the log tag and passed as the last argument of every openFragment call in this
     * class.
     */
    public static final String TAG = PhoneSprintListFragment.class.getSimpleName();

    private AppData appData;
    private SprintDriveAPIWrapper api;

    private ListView listView;
    private PhoneSprintListFragmentAdapter adapter;
    private ImageView ivHintIcon;
    private TextView tvHintSprintsEmpty;
    private RelativeLayout rlHintPanel;

    /**
     * Set to true just before the leave-warehouse dialog is shown and cleared on No or after the
     * batch log task finishes, so the checks in onResume and onUpdatePackages do not open a second
     * dialog while one is pending.
     */
    private boolean leftWarehouseDialog;

    /**
     * Reloads the list when the load-list action registered in onResume is broadcast, but does
     * nothing while the inherited isPaused flag is set.
     */
    private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(isPaused) {
                return;
            }
            getLoadList();
        }
    };

    private LoadListSyncManager loadListSyncManager;

    /**
     * The selected package is read from the adapter when the response arrives, not when the
     * request was sent, and is handed to the details screen with the returned sprint details.
     */
    private Callback<GetSprintDetailsResponse> getSprintDetailsCb =
            new Callback<GetSprintDetailsResponse>() {
        @Override
        public void onResponse(Call<GetSprintDetailsResponse> call, Response<GetSprintDetailsResponse> response) {
            if(isPaused) {
                return;
            }
            // Stops before hideProgress and getString, which need an attached fragment.
            if (!PhoneSprintListFragment.this.isAdded()) {
                return;
            }
            hideProgress();
            GetSprintDetailsResponse body = response.body();
            if(body != null) {
                // The result string is compared case-insensitively with the SUCCESS value; any
                // other result shows the server's error_message.
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
                    PhoneSprintDetailsFragment phoneSprintDetailsFragment =
                            new PhoneSprintDetailsFragment();
                    phoneSprintDetailsFragment.setSprintDetails(body.sprint_details);
                    phoneSprintDetailsFragment.setPack(pack);
                    ((BaseSprintDriveActivity) PhoneSprintListFragment.this.getActivity())
                            .openFragment(phoneSprintDetailsFragment, R.id.mainContent,
                                    PhoneSprintDetailsFragment.TAG, true, TAG);
                } else {
                    showError(body.error_message);
                }
            } else {
                // Retrofit gives a null body for non-2xx responses or an empty payload, so the
                // generic error is shown.
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
            if(isPaused) {
                return;
            }
            if (!PhoneSprintListFragment.this.isAdded()) {
                return;
            }
            hideProgress();
            // UnknownHostException usually means the host name could not be resolved, so a
            // connection-specific message is chosen over the generic one.
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Both outcomes refresh the title and the adapter, run the tracking log service and record the
     * current time as last sync; a failed sync only adds a toast with the manager's message.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb =
            new ILoadListSyncManagerCallback() {
        @Override
        public void onLoadListSyncOk() {
            if(!PhoneSprintListFragment.this.isAdded()) {
                Log.d(TAG, "onLoadListSyncOk fragment is not added");
                return;
            }
            Log.d(TAG, "onLoadListSyncOk");
            hideProgress();
            updateTitleBar();
            updateAdapter();

            TrackingLogService service =
                    TrackingLogService.getInstance(PhoneSprintListFragment.this.getActivity());
            service.execute(TAG);

            AppSettingsUtils.setLastSync(PhoneSprintListFragment.this.getContext(), System.currentTimeMillis());
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            if(!PhoneSprintListFragment.this.isAdded()) {
                Log.d(TAG, "onLoadListSyncFailed fragment is not added");
                return;
            }
            Log.d(TAG, "onLoadListSyncFailed");
            hideProgress();
            updateTitleBar();
            updateAdapter();
            showToast(error_message);

            TrackingLogService service =
                    TrackingLogService.getInstance(PhoneSprintListFragment.this.getActivity());
            service.execute(TAG);

            AppSettingsUtils.setLastSync(PhoneSprintListFragment.this.getContext(), System.currentTimeMillis());
        }

        @Override
        public void showMessage(String message) {
            if(!PhoneSprintListFragment.this.isAdded()) {
                Log.d(TAG, "showMessage fragment is not added");
                return;
            }
            Log.d(TAG, "showMessage");
            // When rows are already on screen, a fixed updating label replaces the manager's
            // message, so the driver sees an update rather than a first load.
            if(adapter.getCount() > 0) {
                showProgress(getString(R.string.label_loader_updating_load_list));
            } else {
                showProgress(message);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is built once here with this fragment as its callback, so it survives view
        // recreation and is reattached in onCreateView.
        api = SprintDriveAPIWrapper.getInstance(getContext());
        adapter = new PhoneSprintListFragmentAdapter(getContext(), this);
        appData = AppData.getInstance();
        // Required for onCreateOptionsMenu to be called and the refresh action to appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_sprint_list, null);

        Button btnBackToHq = (Button) v.findViewById(R.id.btnBackToHq);
        btnBackToHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing when no HQ location is known.
                if(appData.getHqLocation() != null) {
                    // Coordinates are stored as strings in the destination model, e.g. latitude
                    // 40.5 becomes "40.5".
                    GeocodedAddressDataModel destination = new GeocodedAddressDataModel();
                    destination.latitude = Double.toString(appData.getHqLocation().getLatitude());
                    destination.longitude = Double.toString(appData.getHqLocation().getLongitude());

                    SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                    OperatingLocationModel operatingLocation =
                            db.getOperatingLocation(appData.getUserData().operating_location_id);
                    // Address fields are copied only when the user's operating location exists in
                    // the local database; otherwise the destination carries coordinates alone.
                    if(operatingLocation != null) {
                        destination.address_1 = operatingLocation.address_1;
                        destination.address_2 = operatingLocation.address_2;
                        destination.city = operatingLocation.city;
                        destination.state = operatingLocation.state;
                        destination.postal_code = operatingLocation.postal_code;
                    }
                    PhoneDirectionSelectionFragment directionSelectFragment = new PhoneDirectionSelectionFragment();
                    directionSelectFragment.setDestination(destination);
                    ((BaseSprintDriveActivity) PhoneSprintListFragment.this.getActivity())
                            .openFragment(directionSelectFragment, R.id.mainContent,
                                    PhoneDirectionSelectionFragment.TAG, true, TAG);
                }
            }
        });

        Button btnDashboard = (Button) v.findViewById(R.id.btnDashboard);
        btnDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.DASHBOARD);
            }
        });

        Button btnCallHq = (Button) v.findViewById(R.id.btnCallHq);
        btnCallHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + "5550100199"));
                startActivity(intent);
            }
        });

        rlHintPanel = (RelativeLayout) v.findViewById(R.id.rlHintPanel);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick=" + position);
                // Tapping the row that is already selected changes nothing; otherwise the new
                // position is stored and the list is redrawn on the UI thread to show the
                // selection.
                if(position != adapter.getSelected()) {
                    adapter.setSelected(position);
                    FragmentUtils.runOnUiThread(PhoneSprintListFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        listView.setAdapter(adapter);

        ivHintIcon = (ImageView) v.findViewById(R.id.ivHintIcon);
        tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);

        // Applies the app fonts to the hint text and the three buttons.
        FontUtils.setTypeFaceForViews(new TextView[]{tvHintSprintsEmpty},
                new TextView[]{btnBackToHq, btnDashboard, btnCallHq}, new TextView[]{});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Title, hint and reload are all posted through the attached activity or FragmentUtils, so
        // each is skipped if the fragment is not added.
        updateTitleBar();
        renderHint();
        updateAdapter();

        // Notes are only checked when the first package is picked up; otherwise checkIfPickedUp
        // has already shown its toast.
        if(checkIfPickedUp()) {
            checkIfHasNotes();
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registered here and removed in onPause, so load-list broadcasts are only handled while
        // the fragment is resumed.
        localBroadcastManager.registerReceiver(completeLoadListBr,
                new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));

        checkLastSync();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(completeLoadListBr);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sprint_list_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh runs the same guarded load as the broadcast and the timed sync.
        if(item.getItemId() == R.id.ab_menu_sprint_list_refresh) {
            Log.d(TAG, "Selected Refresh");
            getLoadList();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPressedFinish() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // Before leaving the warehouse, pressing finish only raises the leave-warehouse prompt;
        // the finish step is not resumed after Yes, so the driver must press it again.
        if(appSettings.hasLeftWarehouse()) {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
            proceedToCheckIfPickedUp(pack);
        } else {
            checkIfHasLeftWarehouse();
        }
    }

    @Override
    public void onPressedDetails() {
        // Shows progress until getSprintDetailsCb hides it on response or failure.
        showProgress(getString(R.string.label_getting_sprint_details));
        PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
        api.getSprintDetails(pack.package_id, getSprintDetailsCb);
    }

    @Override
    public void onPressedDirections() {
        // getActivity would be null when detached, so the directions screen is only opened while
        // added.
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(showDirectionSelectionRunnable);
    }

    @Override
    public void onPressedDelete() {
        if (!isAdded()) {
            return;
        }
        DialogUtils.displayAlert(getActivity(),
                getString(R.string.dialog_title_error),
                getString(R.string.error_message_feature_not_availale),
                getString(R.string.button_ok),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    @Override
    public void onUpdatePackages() {
        if(!isAdded()) {
            return;
        }
        // Repeats the resume-time checks each time the adapter reports new packages, then clears
        // the loading indicator shown by updateAdapterRunnable.
        if(checkIfPickedUp()) {
            checkIfHasNotes();
        }
        hideProgress();
        renderHint();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onUpdatePackages");
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void proceedToCheckIfPickedUp(PackageDataModel pack) {
        // A picked-up package at its destination goes straight to finishing; one that is too far
        // away goes to a comparison screen that can call back into this fragment. A package not
        // yet picked up only triggers checkIfPickedUp, which tests the first list item rather than
        // this pack.
        if(PackageDataUtil.isPickedUp(pack)) {
            if(!AddressDataUtil.tooFarFromDest(getContext(), pack)) {
                proceedToFinishStep(pack);
            } else {
                openDestinationComparisonFragment(pack);
            }
        } else {
            checkIfPickedUp();
        }
    }

    private void proceedToFinishStep(PackageDataModel pack) {
        // Collects the packages treated as similar to the selected one; when none are returned, no
        // screen opens.
        List<PackageDataModel> packs =
                PackageDataUtil.getSimilarSprints(getContext(), adapter.getPackages(), pack);
        Log.d(TAG, "onPressedFinish=" + packs.size());
        if (packs.size() > 0) {
            // The multi-stage check wins over the following package check; only the last branch
            // passes the whole similar list, the other two get the single selected pack.
            if(PackageDataUtil.isMultiStage(getContext(), pack)) {
                PhoneMultiStageMainMenuFragment phoneMultiStageMainMenu =
                        new PhoneMultiStageMainMenuFragment();
                phoneMultiStageMainMenu.setCallback(this);
                phoneMultiStageMainMenu.setPack(pack);
                ((BaseSprintDriveActivity) getActivity())
                        .openFragment(phoneMultiStageMainMenu, R.id.mainContent,
                                PhoneMultiStageMainMenuFragment.TAG, true, TAG);
            } else if(PackageDataUtil.isPackageForFedEx(pack)) {
                PhoneNoScanFinishSprintFragment phoneNoScanFinishSprintFragment =
                        new PhoneNoScanFinishSprintFragment();
                phoneNoScanFinishSprintFragment.setCallback(this);
                phoneNoScanFinishSprintFragment.setPack(pack);
                ((BaseSprintDriveActivity) getActivity())
                        .openFragment(phoneNoScanFinishSprintFragment, R.id.mainContent,
                                PhoneNoScanFinishSprintFragment.TAG, true, TAG);
            } else {
                PhoneFinishSprintFragment phoneFinishSprintFragment = new PhoneFinishSprintFragment();
                phoneFinishSprintFragment.setCallback(this);
                phoneFinishSprintFragment.setPacks(packs);
                ((BaseSprintDriveActivity) getActivity())
                        .openFragment(phoneFinishSprintFragment, R.id.mainContent,
                                PhoneFinishSprintFragment.TAG, true, TAG);
            }
        }
    }

    private void checkLastSync() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        long lastSync = appSettings.getLastSprintListSyncValue();
        long timeNow = System.currentTimeMillis();
        // 10 * 60 * 1000 = 600000 ms. Math.abs also counts a stored time in the future as elapsed,
        // e.g. a last sync 700000 ms ahead of the clock still triggers a reload; a last sync
        // 500000 ms ago does not.
        long timeLimit = 10 * 60 * 1000;
        long timeDiff = Math.abs(timeNow - lastSync);
        Log.d(TAG, "checkLastSync timeDiff=" + timeDiff + ", limit=" + timeLimit);
        if(timeDiff >= timeLimit) {
           // Posting with a 500 ms delay lets the resume finish first; loadSyncer checks again
           // that the fragment is still added before loading.
           Handler handler = new Handler();
           handler.postDelayed(loadSyncer, 500L);
        }
    }

    private void setLastSync(long lastSync) {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        appSettings.setLastSprintListSyncValue(lastSync);
    }

    private void getLoadList() {
        // Loading needs a checked-out vehicle and a finished vehicle checklist; each missing
        // condition gets its own toast instead of a sync.
        if(appData.getVehicle_id() != null) {
            if (appData.isVehicleChecklistDone()) {
                Log.d(TAG, "getLoadList");
                // The manager is created once and reused for later starts; it gets the application
                // context so it does not hold a reference to the activity.
                if(loadListSyncManager == null) {
                    loadListSyncManager =
                            new LoadListSyncManager(getActivity().getApplicationContext(), loadListSyncManagerCb);
                }
                loadListSyncManager.start();
            } else {
                Log.d(TAG, "getLoadList vehicle checklist is not done");
                showToast(getString(R.string.error_message_dashboard_checklist_not_finished));
            }
        } else {
            Log.d(TAG, "getLoadList vehicle is not checked out");
            showToast(getString(R.string.error_message_checkout_vehicle));
        }
    }

    @Override
    public void onSavedData() {
        Log.d(TAG, "onSavedData");
        updateAdapter();
    }

    private void updateAdapter() {
        if (!isAdded()) {
            return;
        }
        // The reload is posted to the UI thread because updateAdapterRunnable shows a progress
        // dialog.
        FragmentUtils.runOnUiThread(this, updateAdapterRunnable);
    }

    private void updateTitleBar() {
        if (!isAdded()) {
            return;
        }
        // Guarded by isAdded because getActivity returns null once the fragment is detached.
        getActivity().runOnUiThread(updateTitleBarRunnable);
    }

    private void renderHint() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderHintRunnable);
    }

    private boolean checkIfPickedUp() {
        Log.d(TAG, "adapter.getCount="+adapter.getCount());
        // Only the first list item is tested; an empty list counts as picked up and returns true
        // without a toast.
        if(adapter.getCount() > 0) {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(0);
            if(!PackageDataUtil.isPickedUp(pack)) {
                showToast(getString(R.string.error_message_sprint_list_package_not_picked_up));
                return false;
            }
        }
        return true;
    }

    private void checkIfHasNotes() {
        // The && short-circuits, so checkIfHasLeftWarehouse, which may open the leave-warehouse
        // dialog, only runs when the list is not empty.
        if(adapter.getCount() > 0 && checkIfHasLeftWarehouse()) {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(0);
            if(PackageDataUtil.hasNotes(getContext(), pack)) {
                long lastShown = AppStateUtils.getLastShownCheckDetails(getContext());
                // The notes reminder is throttled by a 180000 ms (three-minute) limit; the shown
                // time is stored before the toast so calls inside that window stay silent.
                if(DateUtils.isAboveLimit(lastShown, System.currentTimeMillis(), 180000L)) {
                    AppStateUtils.setLastShownCheckDetails(getContext(), System.currentTimeMillis());
                    showToastLong(getString(R.string.info_message_read_package_notes));
                }
            }
        }
    }

    @Override
    public void onStageFinished() {
        Log.d(TAG, "onStageFinished");
        updateAdapter();
    }

    private void openDestinationComparisonFragment(PackageDataModel pack) {
        // The comparison screen gets both callbacks plus the full package list, so it can report a
        // finished stage or saved data back here.
        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                PhoneDestinationComparisonFragment fragment = new PhoneDestinationComparisonFragment();
                fragment.setCallback(PhoneSprintListFragment.this);
                fragment.setMultiStageCallback(PhoneSprintListFragment.this);
                fragment.setPack(pack);
                fragment.setAllPacks(adapter.getPackages());
                ((BaseSprintDriveActivity) getActivity())
                        .openFragment(fragment, R.id.mainContent,
                                PhoneDestinationComparisonFragment.TAG, true, TAG);
            }
        });
    }

    private boolean checkIfHasLeftWarehouse() {
        if (!isAdded()) {
            return false;
        }
        // Returns the stored flag as it is now, so right after the dialog is shown this is still
        // false; the flag only turns true when the batch task finishes.
        if(adapter.getCount() > 0) {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            if(!appSettings.hasLeftWarehouse() && !leftWarehouseDialog) {
                leftWarehouseDialog = true;
                DialogUtils.showConfirmationDialog(getActivity(),
                        getString(R.string.dialog_title_info),
                        getString(R.string.dialog_message_start_deliveries),
                        getString(R.string.button_yes),
                        getString(R.string.button_no),
                        new IConfirmDialogListener() {
                            @Override
                            public void onYesPress() {
                                // Only packages whose action_type equals "delivery" ignoring case
                                // and that are already picked up receive a leave-warehouse log;
                                // null action types are skipped.
                                List<PackageDataModel> deliveries = new ArrayList<>();
                                for (PackageDataModel pack : adapter.getPackages()) {
                                    String action_type = pack.action_type;
                                    if(action_type != null &&
                                            action_type.equalsIgnoreCase("delivery")) {
                                        if(PackageDataUtil.isPickedUp(pack)) {
                                            deliveries.add(pack);
                                        }
                                    }
                                }
                                BatchSaveTrackingLogsTask saveTrackingLogsForPackages =
                                        new BatchSaveTrackingLogsTask(PhoneSprintListFragment.this.getContext(),
                                        deliveries, TrackingLogType.LEAVE_WAREHOUSE);
                                saveTrackingLogsForPackages.execute();
                            }

                            @Override
                            public void onNoPress() {
                                // Clearing the flag lets the next check ask again.
                                leftWarehouseDialog = false;
                            }
                        });
            }
            return appSettings.hasLeftWarehouse();
        } else {
            return false;
        }
    }

    /**
     * Posted to the UI thread by onPressedDirections; the selected package itself is passed as the
     * destination.
     */
    private Runnable showDirectionSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
            PhoneDirectionSelectionFragment directionSelectFragment = new PhoneDirectionSelectionFragment();
            directionSelectFragment.setDestination(pack);
            ((BaseSprintDriveActivity) PhoneSprintListFragment.this.getActivity())
                    .openFragment(directionSelectFragment, R.id.mainContent,
                            PhoneDirectionSelectionFragment.TAG, true, TAG);
        }
    };

    /**
     * Saves one tracking log of the given type per package and then records that the vehicle has
     * left the warehouse.
     */
    private class BatchSaveTrackingLogsTask extends SaveTrackingLogsForPackagesTask {

        public BatchSaveTrackingLogsTask(Context context, List<PackageDataModel> packs, TrackingLogType trackingLogType) {
            super(context, packs, "", trackingLogType);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            super.onPostExecute(aVoid);
            // Set here, after the logs are written, so checkIfHasLeftWarehouse keeps returning
            // false until the batch has finished.
            AppSettingsModel.getInstance(PhoneSprintListFragment.this.getContext()).setLeftWarehouse(true);
            PhoneSprintListFragment.this.leftWarehouseDialog = false;
        }
    }

    private void performDsaFinishMode() {
        if (!isAdded()) {
            return;
        }
        PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
        if(!AddressDataUtil.tooFarFromDest(getContext(), pack)) {
            proceedToDsaFinishStep(pack);
        } else {
            openDestinationComparisonFragment(pack);
        }
    }

    private void proceedToDsaFinishStep(PackageDataModel pack) {
        if (!isAdded()) {
            return;
        }
        PhoneDsaFinishSprintFragment fragment = new PhoneDsaFinishSprintFragment();
        fragment.setPacks(PackageDataUtil.getDsaSimilarSprints(getContext(), adapter.getPackages(), pack));
        ((BaseSprintDriveActivity) getActivity())
                .openFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintFragment.TAG, true, TAG);
    }

    /**
     * Delayed target from checkLastSync; the isAdded check covers the fragment being removed
     * during the 500 ms wait.
     */
    private Runnable loadSyncer = new Runnable() {
        @Override
        public void run() {
            if(!PhoneSprintListFragment.this.isAdded()) {
                Log.d(TAG, "loadSyncer fragment is not added");
                return;
            }
            PhoneSprintListFragment.this.getLoadList();
        }
    };

    private Runnable updateTitleBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
            String formattedTitle = getString(R.string.label_fragment_title_sprint_list);
            // The stored id is checked for null before it is read again and unboxed; the title
            // gets the id only when it is above zero, e.g. id 42 gives the sprint-list title
            // followed by ": 42".
            if(AppStateUtils.getVehicle_load_list_id(getContext()) != null) {
                long vehicle_load_list_id = AppStateUtils.getVehicle_load_list_id(getContext());
                if (vehicle_load_list_id > 0) {
                    formattedTitle = formattedTitle + ": " + vehicle_load_list_id;
                }
            }
            actionBar.setTitle(getTitleWithCustomFont(formattedTitle));
        }
    };

    private Runnable renderHintRunnable = new Runnable() {
        @Override
        public void run() {
            // INVISIBLE hides the hint while keeping its layout space, and an empty list shows one
            // of two hints.
            if(adapter.getCount() > 0) {
                rlHintPanel.setVisibility(View.INVISIBLE);
            } else {
                rlHintPanel.setVisibility(View.VISIBLE);
                // Pending updates mean packages may still be sending, so an upload hint is shown
                // instead of the empty-list warning.
                if(PackageDataUtil.hasPendingUpdates(getContext())) {
                    ivHintIcon.setImageResource(R.drawable.cloud_upload_818181_80);
                    tvHintSprintsEmpty.setText(R.string.label_sprint_sending_updates);
                } else {
                    ivHintIcon.setImageResource(R.drawable.exclamation_triangle_818181_80);
                    tvHintSprintsEmpty.setText(R.string.label_sprint_list_empty);
                }
            }
        }
    };

    private Runnable updateAdapterRunnable = new Runnable() {
        @Override
        public void run () {
            // The progress dialog stays up until a later call hides it, such as onUpdatePackages
            // or a sync callback.
            PhoneSprintListFragment.this.showProgress(getString(R.string.label_loader_getting_load_list));
            Log.d(TAG, "updateAdapter");
            adapter.updatePackages();
        }
    };
}
