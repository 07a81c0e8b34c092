/*
 * Shows the driver's sprint list of packages and drives what happens next for the selected row.
 * The adapter reloads packages from local data on resume and after saves. A LoadListSyncManager
 * refresh runs when the last sync is at least ten minutes old, when a local broadcast arrives, or
 * when Refresh is chosen. Adapter callbacks read the adapter's selected index to open details,
 * directions, the edit tab or a scanner screen. Most async paths check isPaused or isAdded before
 * touching views, and the receiver is registered only between onResume and onPause.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.lantetor.sprintdrive.models.FinishSprintDeliveryGroupItemModel;
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.models.FinishSprintPickupGroupItemModel;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.PhoneGuidedUIBaseActivity;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneSprintListFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneSprintListFragmentAdapterCallback;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Gets row button presses from the adapter through IPhoneSprintListFragmentAdapterCallback. It
 * passes itself as the IPhoneFinishSprintFragmentCallback to the scan screens it opens, so their
 * saves come back through onSavedData.
 */
public class PhoneGuidedUISprintListFragment extends BaseFragment implements
        IPhoneSprintListFragmentAdapterCallback,
        IPhoneFinishSprintFragmentCallback{

    public static final String TAG = PhoneGuidedUISprintListFragment.class.getSimpleName();

    private RelativeLayout rlHintPanel;
    private ListView listView;
    private PhoneSprintListFragmentAdapter adapter;
    private AppData appData;
    private SprintDriveAPIWrapper api;
    private LoadListSyncManager loadListSyncManager;

    /**
     * Appends the load list id to the title only when it is set and positive: id 42 gives the
     * sprint list title plus ": 42", while null or 0 leaves the plain title. It is posted through
     * updateTitleBar, which skips it when the fragment is detached.
     */
    private Runnable updateTitleBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar =
                    ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

            String label =
                    getString(R.string.label_fragment_title_sprint_list);

            if (appData.getVehicle_load_list_id() != null) {
                long load_id = appData.getVehicle_load_list_id();
                if (load_id > 0) {
                    label += ": " + load_id;
                }
            }

            actionBar.setTitle(getTitleWithCustomFont(label));
        }
    };

    /**
     * Shows the empty-list hint only when the adapter has no rows. INVISIBLE hides the panel but
     * keeps its space in the layout.
     */
    private Runnable renderHintRunnable = new Runnable() {
        @Override
        public void run() {
            if (adapter.getCount() > 0) {
                rlHintPanel.setVisibility(View.INVISIBLE);
            } else {
                rlHintPanel.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Any broadcast on the registered action starts a load list sync. The isPaused check also
     * drops a delivery that arrives after the fragment has paused.
     */
    private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPaused) {
                return;
            }

            getLoadList();
        }
    };

    /**
     * Both branches return early when paused or detached, because getString, hideProgress and
     * getActivity need an attached fragment. The package opened with the details is the row
     * selected when the response arrives.
     */
    private Callback<GetSprintDetailsResponse> getSprintDetailsCb =
            new Callback<GetSprintDetailsResponse>() {
        @Override
        public void onResponse(
                Call<GetSprintDetailsResponse> call, Response<GetSprintDetailsResponse> response) {

            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgress();

            // Retrofit leaves body() null for non-2xx responses, so those fall through to the
            // default error message.
            GetSprintDetailsResponse apiResponse = response.body();
            if (apiResponse != null) {
                // The result is compared case-insensitively with the success value; any other
                // result shows the server's own error_message.
                if (apiResponse.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    PackageDataModel pack =
                            (PackageDataModel) adapter.getItem(adapter.getSelected());

                    PhoneSprintDetailsFragment sprintDetailsFragment =
                            new PhoneSprintDetailsFragment();
                    sprintDetailsFragment.setSprintDetails(apiResponse.sprint_details);
                    sprintDetailsFragment.setPack(pack);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(
                            sprintDetailsFragment,
                            R.id.mainContent, PhoneSprintDetailsFragment.TAG,
                            true, TAG);
                } else {
                    showError(apiResponse.error_message);
                }
            } else {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgress();

            // UnknownHostException means the host name could not be resolved, which usually means
            // no network. It gets the connection message; every other failure gets the generic
            // one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Success and failure both refresh the title, rows and hint from local data and rerun the
     * first-package checks. Both also start the tracking log service and record the sync time, so
     * a failed sync restarts the ten-minute wait as well.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb =
            new ILoadListSyncManagerCallback() {
        @Override
        public void onLoadListSyncOk() {
            if (isPaused) {
                return;
            }

            Log.d(TAG,"ILoadListSyncManagerCallback onLoadListSyncOk");

            hideProgress();
            updateTitleBar();
            updateAdapter();
            renderHint();

            if (checkIfPickedUp()) {
                checkIfHasNotes();
            }

            TrackingLogService.
                    getInstance(getActivity()).execute(TAG);

            // checkLastSync reads this timestamp on the next resume.
            setLastSync(System.currentTimeMillis());
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            if (isPaused) {
                return;
            }

            Log.d(TAG,"ILoadListSyncManagerCallback onLoadListSyncFailed");

            hideProgress();
            updateTitleBar();
            updateAdapter();
            renderHint();

            if (checkIfPickedUp()) {
                checkIfHasNotes();
            }

            // The toast comes after the local refresh, so the list still shows whatever data is
            // stored.
            showToast(error_message);

            TrackingLogService.
                    getInstance(getActivity()).execute(TAG);
            setLastSync(System.currentTimeMillis());
        }

        // When the list already has rows, the manager's progress text is replaced by a fixed
        // "updating" label. With an empty list, the manager's own message is shown.
        @Override
        public void showMessage(String message) {
            if (isPaused) {
                return;
            }

            if (adapter.getCount() > 0) {
                showProgress(getString(R.string.label_loader_updating_load_list));
            } else {
                showProgress(message);
            }
        }
    };

    /**
     * Posted with a delay by checkLastSync. The isPaused check skips the sync if the fragment
     * paused before the delay ran out.
     */
    private Runnable loadSyncer = new Runnable() {
        @Override
        public void run() {
            if (isPaused) {
                return;
            }

            getLoadList();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are created before onCreateView so the list can be given the adapter and so every
        // callback finds them non-null.
        api = SprintDriveAPIWrapper.getInstance(getContext());
        adapter = new PhoneSprintListFragmentAdapter(getActivity(), this);
        appData = AppData.getInstance();

        // Without this, onCreateOptionsMenu is never called and the Refresh and incident report
        // items would not appear.
        setHasOptionsMenu(true);
    }



    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_phone_sprint_list, null);

        Button btnBackToHq = (Button) v.findViewById(R.id.btnBackToHq);
        btnBackToHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HQ button does nothing until an HQ location is known. Coordinates are stored
                // as strings on the destination model. The address fields come from the user's
                // operating location row, and if that row is missing, only the coordinates are
                // sent.
                if (appData.getHqLocation() != null) {
                    GeocodedAddressDataModel destination = new GeocodedAddressDataModel();
                    destination.latitude = Double.toString(appData.getHqLocation().getLatitude());
                    destination.longitude = Double.toString(appData.getHqLocation().getLongitude());

                    SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                    OperatingLocationModel data =
                            db.getOperatingLocation(appData.getUserData().operating_location_id);
                    if (data != null) {
                        destination.address_1 = data.address_1;
                        destination.address_2 = data.address_2;
                        destination.city = data.city;
                        destination.state = data.state;
                        destination.postal_code = data.postal_code;
                    }

                    PhoneDirectionSelectionFragment directionSelectFragment =
                            new PhoneDirectionSelectionFragment();
                    directionSelectFragment.setDestination(destination);

                    ((BaseSprintDriveActivity) getActivity()).openFragment(
                            directionSelectFragment, R.id.mainContent,
                            PhoneDirectionSelectionFragment.TAG, true, TAG);
                }
            }
        });

        Button btnDashboard = (Button) v.findViewById(R.id.btnDashboard);
        btnDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITabbedPhoneView)getActivity()).switchToTab(MainMenuTab.DASHBOARD);
            }
        });

        Button btnCallHq = (Button) v.findViewById(R.id.btnCallHq);
        btnCallHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call
                // itself.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:5555550100"));
                startActivity(callIntent);
            }
        });

        rlHintPanel = (RelativeLayout) v.findViewById(R.id.rlHintPanel);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick=" + position);

                // Tapping the row that is already selected changes nothing. Tapping another row
                // moves the selection and reloads the adapter, which re-renders the rows.
                if (position == adapter.getSelected()) {
                    // do nothing
                } else {
                    adapter.setSelected(position);
                    updateAdapter();
                }
            }
        });

        listView.setAdapter(adapter);

        TextView tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);
        FontUtils.
                setTypeFaceForViews(new TextView[] { tvHintSprintsEmpty },
                        new TextView[] { btnBackToHq, btnDashboard, btnCallHq },
                        new TextView[] {});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This reloads the adapter from the database without a network call (a stacked screen such
        // as the edit screen may have changed it). checkLastSync then decides whether a sync is due.
        updateTitleBar();
        renderHint();
        updateAdapter();

        // A notes reminder is shown only when the first-package pick-up check passes. An empty
        // list passes that check, but the notes check then finds nothing to show.
        if (checkIfPickedUp()) {
            checkIfHasNotes();
        }

        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getContext());
        // Registering here and unregistering in onPause means only a resumed fragment reacts to
        // this action string.
        localBroadcastManager.registerReceiver(completeLoadListBr,
                new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));

        // This runs after the local reload above, so the stored rows are on screen before any
        // network sync begins.
        checkLastSync();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager =
                LocalBroadcastManager.getInstance(getContext());
        // The receiver is removed before the base class pauses, so no broadcast starts a sync
        // after this point.
        localBroadcastManager.unregisterReceiver(completeLoadListBr);

        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.guided_ui_sprint_list_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh calls getLoadList directly and skips the ten-minute check in checkLastSync.
        switch (item.getItemId()) {
            case R.id.ab_menu_sprint_list_refresh:
                Log.d(TAG, "Selected Refresh");
                getLoadList();
                return true;
            case R.id.nav_incident_report:
                // Show the Incident Report fragment.
                ((PhoneGuidedUIBaseActivity) getActivity()).showIncidentReport(TAG);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the selected package itself as the destination, unlike the HQ button, which builds a
     * GeocodedAddressDataModel. It is run through onPressedDirections.
     */
    private Runnable showDirectionSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());

            PhoneDirectionSelectionFragment directionSelectFragment =
                    new PhoneDirectionSelectionFragment();
            directionSelectFragment.setDestination(pack);
            ((BaseSprintDriveActivity) getActivity()).openFragment(
                    directionSelectFragment, R.id.mainContent,
                    PhoneDirectionSelectionFragment.TAG, true, TAG);
        }
    };

    /**
     * Collects the packages that PackageDataUtil treats as similar to the selected one. If there
     * are any, they go to a scanner screen. If there are none, only the pick-up check runs, which
     * shows a toast when the first package is not picked up; its result is not used here.
     */
    @Override
    public void onPressedFinish() {
        PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());

        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(),
                adapter.getPackages(),
                pack);

        if (packs.size() > 0) {
            showScanner(packs);
        } else {
            checkIfPickedUp();
        }
    }

    @Override
    public void onPressedDetails() {
        // The progress indicator is hidden by either branch of getSprintDetailsCb, unless the
        // fragment paused or detached first.
        showProgress(getString(R.string.label_getting_sprint_details));

        PackageDataModel pack = (PackageDataModel) adapter.getItem(adapter.getSelected());
        api.getSprintDetails(pack.package_id, getSprintDetailsCb);
    }

    @Override
    public void onPressedDirections() {
        if (!isAdded()) {
            return;
        }

        // runOnUiThread runs the Runnable at once when called on the main thread, and posts it
        // otherwise.
        getActivity().runOnUiThread(showDirectionSelectionRunnable);
    }

    /**
     * Delete does not remove anything here; it switches to the edit sprint tab.
     */
    @Override
    public void onPressedDelete() {
        ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.EDIT_SPRINT);
    }

    /**
     * Called by the adapter after its package data changes. The hint and first-package checks read
     * adapter.getCount(), and the row views are refreshed afterwards on the UI thread.
     */
    @Override
    public void onUpdatePackages() {
        if (!isAdded()) {
            return;
        }

        renderHint();

        if (checkIfPickedUp()) {
            checkIfHasNotes();
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Reloads the adapter's package list on the UI thread, unlike onUpdatePackages, which only
     * re-renders rows. It is skipped when the fragment is detached.
     */
    private void updateAdapter() {
        if (!isAdded()) {
            return;
        }

        FragmentUtils.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                adapter.updatePackages();
            }
        });
    }

    /**
     * Math.abs makes a stored time that lies ahead of the clock count as elapsed time too.
     * Example: last sync 1,000,000 ms and now 1,540,000 ms gives 540,000, so no sync; now
     * 1,600,000 gives exactly 600,000, so loadSyncer is posted 500 ms later on this thread's
     * Looper.
     */
    private void checkLastSync() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        long lastSyncManyLoadList = appSettings.getLastSprintListSyncValue();
        long timeNow = System.currentTimeMillis();

        long timeDiff = Math.abs(timeNow - lastSyncManyLoadList);
        Log.d(TAG, "checkLastSync timeDiff=" + timeDiff +
            ", limit=600000");
        // Re-sync the load list when the last sync is at least 10 minutes old.
        if (timeDiff >= 600000L) {
            Handler handler = new Handler();
            handler.postDelayed(loadSyncer, 500);
        }
    }

    /**
     * Persists the time in AppSettingsModel so the ten-minute check holds across fragment and app
     * restarts.
     */
    private void setLastSync(long lastSync) {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        appSettings.setLastSprintListSyncValue(lastSync);
    }

    /**
     * A sync needs a checked-out vehicle and a finished vehicle checklist; otherwise a toast
     * explains which one is missing. The manager is created once with the application context and
     * reused, and start() is called on every request.
     */
    private void getLoadList() {
        if (appData.getVehicle_id() != null) {
            if (appData.isVehicleChecklistDone()) {
                if (loadListSyncManager == null) {
                    loadListSyncManager =
                            new LoadListSyncManager(getActivity().getApplicationContext(),
                                    loadListSyncManagerCb);
                }

                loadListSyncManager.start();
            } else {
                showToast(getString(R.string.error_message_dashboard_checklist_not_finished));
            }
        } else {
            showToast(getString(R.string.error_message_checkout_vehicle));
        }
    }

    /**
     * Called back by the scan screens after they save, so the list picks up changed package
     * states.
     */
    @Override
    public void onSavedData() {
        updateAdapter();
    }

    private void updateTitleBar() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(updateTitleBarRunnable);
    }

    private void renderHint() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintRunnable);
    }

    /**
     * Only the first row is inspected. It returns true for an empty list or a picked-up first
     * package. It shows a toast and returns false when the first package is not picked up, and
     * callers check notes only on true.
     */
    private boolean checkIfPickedUp() {
        Log.d(TAG, "adapter.getCount=" + adapter.getCount());
        if (adapter.getCount() > 0) {
            PackageDataModel firstPack = (PackageDataModel) adapter.getItem(0);
            if (!PackageDataUtil.isPickedUp(firstPack)) {
                showToast(getString(R.string.error_message_sprint_list_package_not_picked_up));
                return false;
            }
        }

        return true;
    }

    /**
     * Shows the long toast only when the first row's package has notes according to
     * PackageDataUtil.
     */
    private void checkIfHasNotes() {
        if (adapter.getCount() > 0) {
            PackageDataModel firstPack = (PackageDataModel) adapter.getItem(0);
            if (PackageDataUtil.hasNotes(getContext(), firstPack)) {
                showToastLong(getString(R.string.info_message_read_package_notes));
            }
        }
    }

    /**
     * Splits the packages by action_type: "delivery", in any case, goes to group id 0 and every
     * other value to group id 1. Each group takes its name and contact number from its first
     * package. Example: pickup A, delivery B, delivery C gives a delivery group {B, C} named after
     * B and a pickup group {A}.
     */
    private void showScanner(List<PackageDataModel> packs) {
        FinishSprintModel deliveryGroup = null;
        FinishSprintModel pickupGroup = null;

        for (int i = 0; i < packs.size(); i++) {
            PackageDataModel pack = packs.get(i);

            if (pack.action_type.equalsIgnoreCase("delivery")) {
                if (deliveryGroup == null) {
                    deliveryGroup = new FinishSprintModel(0L,
                            pack.action_type,
                            new ArrayList<>());

                    deliveryGroup.full_name = pack.full_name;
                    deliveryGroup.contact_number = pack.phone_number;
                }

                deliveryGroup.packs.add(new FinishSprintDeliveryGroupItemModel(pack));
            } else {
                if (pickupGroup == null) {
                    pickupGroup = new FinishSprintModel(1L,
                            pack.action_type,
                            new ArrayList<>());

                    pickupGroup.full_name = pack.full_name;
                    pickupGroup.contact_number = pack.phone_number;
                }

                pickupGroup.packs.add(new FinishSprintPickupGroupItemModel(pack));
            }
        }

        if (deliveryGroup != null) {
            // Collections.sort orders the group items by their own natural ordering (Comparable).
            Collections.sort(deliveryGroup.packs);
        }

        if (pickupGroup != null) {
            Collections.sort(pickupGroup.packs);
        }

        // The delivery scanner opens whenever there is at least one delivery, and it gets both
        // groups; pickupGroup may be null. The only caller passes a non-empty list, so in the else
        // branch every package went to pickupGroup and it is non-null, while deliveryGroup is
        // null.
        if (deliveryGroup != null) {
            PhoneGuidedUIScanDeliveryFragment scanDeliveryFragment =
                    new PhoneGuidedUIScanDeliveryFragment();
            scanDeliveryFragment.setScanMode(0);
            scanDeliveryFragment.setCallback(this);
            scanDeliveryFragment.setPickupGroup(pickupGroup);
            scanDeliveryFragment.setDeliveryGroup(deliveryGroup);

            ((BaseSprintDriveActivity) getActivity()).openFragment(scanDeliveryFragment,
                    R.id.mainContent, PhoneGuidedUIScanDeliveryFragment.TAG, true, TAG);
        } else {
            PhoneGuidedUIScanPickupFragment scanPickupFragment =
                    new PhoneGuidedUIScanPickupFragment();

            scanPickupFragment.setCallback(this);
            scanPickupFragment.setPickupGroup(pickupGroup);
            scanPickupFragment.setDeliveryGroup(deliveryGroup);

            ((BaseSprintDriveActivity) getActivity()).openFragment(scanPickupFragment,
                    R.id.mainContent, PhoneGuidedUIScanPickupFragment.TAG, true, TAG);
        }
    }
}
