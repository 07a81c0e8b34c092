/*
 * Shows the driver's list of stops, keeps it in step with the server load list, and sends the row
 * actions (finish, details, directions, delete) to the screens that handle them. onResume
 * registers two local broadcast receivers and starts a load-list sync once ten minutes have passed
 * since the stored last-sync time; onPause unregisters the receivers. Sync results refresh the
 * title bar and reload the adapter, and onUpdatePackages then redraws the hint and notification
 * panels, where each redraw can also start the leave-warehouse flow. The leftWarehouseDialog flag
 * keeps that flow from running twice at once until a dialog is cancelled, a step fails, or the
 * batch tracking-log task completes. Finishing a stop branches on pickup state, distance from the
 * destination, multi-stage and carrier checks, and client name.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.lantetor.sprintdrive.api.GetDsaLateReasonCodesResponse;
import com.lantetor.sprintdrive.api.GetSprintDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.LoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoadListSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.DsaFedExFinishSprintData;
import com.lantetor.sprintdrive.models.DsaNotificationsData;
import com.lantetor.sprintdrive.models.DsaSprintListViewData;
import com.lantetor.sprintdrive.models.DsaStopData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.ISprintListViewDataCallback;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.services.tracking.TrackingLogService;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.AppSettingsUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.DsaDialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.dialogs.ITextInputDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaSprintListFragmentAdapter;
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
 * Acts as the adapter's callback and as the callback for the finish and multi-stage screens it
 * opens, so those screens report back through onSavedData and onStageFinished. Selection, list
 * contents and notifications all come from the adapter; the fragment keeps no copy of the package
 * list.
 */
public class PhoneDsaSprintListFragment extends BaseFragment
        implements IPhoneSprintListFragmentAdapterCallback,
        IPhoneFinishSprintFragmentCallback,
        IPhoneMultiStageMainMenuFragmentCallback
{
    /**
     * Used as the log tag and also passed as the last argument of every openFragment call made
     * here.
     */
    public static final String TAG = PhoneDsaSprintListFragment.class.getSimpleName();

    private SprintDriveAPIWrapper api;

    private PhoneDsaSprintListFragmentAdapter adapter;

    /**
     * Created lazily on the first getLoadList call and reused after that, so every refresh calls
     * start on the same manager.
     */
    private LoadListSyncManager loadListSyncManager;

    private AppData appData;

    private RelativeLayout rlHintPanel;
    private View llNotifPanel;
    private TextView tvNotifCount;
    private ListView listView;
    private ImageView ivHintIcon;
    private TextView tvHintSprintsEmpty;

    /**
     * Set true when the leave-warehouse flow starts. Each renderHint run checks it so that neither
     * a second dialog nor a second log save starts. It returns to false on cancel, on an empty
     * reason, when user data is missing, when the reason fetch fails, and in
     * BatchSaveTrackingLogsTask.onPostExecute.
     */
    private boolean leftWarehouseDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter is built in onCreate with this fragment as its callback, so it already
        // exists when onCreateView attaches it to the list view.
        api = SprintDriveAPIWrapper.getInstance(getContext());

        adapter = new PhoneDsaSprintListFragmentAdapter(getContext(), this);
        appData = AppData.getInstance();

        // Without this flag onCreateOptionsMenu is never called, and the refresh action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_sprint_list, null);

        final Button btnBackToHq = (Button) v.findViewById(R.id.btnBackToHq);
        btnBackToHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing when no HQ location is known. Coordinates are stored as
                // strings on the destination model.
                if(appData.getHqLocation() != null) {
                    GeocodedAddressDataModel destination = new GeocodedAddressDataModel();
                    destination.latitude = Double.toString(appData.getHqLocation().getLatitude());
                    destination.longitude = Double.toString(appData.getHqLocation().getLongitude());

                    // The street address is filled from the operating location stored under the
                    // user's operating_location_id. If no row matches, the destination keeps only
                    // its coordinates.
                    SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                    OperatingLocationModel operatingLocation = db.getOperatingLocation(appData.getUserData().operating_location_id);
                    if(operatingLocation != null) {
                        destination.address_1 = operatingLocation.address_1;
                        destination.address_2 = operatingLocation.address_2;
                        destination.city = operatingLocation.city;
                        destination.state = operatingLocation.state;
                        destination.postal_code = operatingLocation.postal_code;
                    }

                    PhoneDirectionSelectionFragment directionSelectFragment = new PhoneDirectionSelectionFragment();
                    directionSelectFragment.setDestination(destination);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(directionSelectFragment, R.id.mainContent, PhoneDirectionSelectionFragment.TAG, true, TAG);
                }
            }
        });

        final Button btnDashboard = (Button) v.findViewById(R.id.btnDashboard);
        btnDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.DASHBOARD);
            }
        });


        final Button btnCallHq = (Button) v.findViewById(R.id.btnCallHq);
        btnCallHq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in. The user still has
                // to place the call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5555550123"));
                startActivity(intent);
            }
        });


        rlHintPanel = (RelativeLayout) v.findViewById(R.id.rlHintPanel);

        llNotifPanel = v.findViewById(R.id.llNotifPanel);
        llNotifPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotifications();
            }
        });

        tvNotifCount = (TextView) v.findViewById(R.id.tvNotifCount);

        listView = (ListView) v.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick=" + position);
                // Tapping the row that is already selected does nothing. The stored selection
                // index is what the finish, details and directions handlers read later.
                if(position != adapter.getSelected()) {
                    adapter.setSelected(position);
                    FragmentUtils.runOnUiThread(PhoneDsaSprintListFragment.this, new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        // From here on, ListView redraws come only from notifyDataSetChanged calls posted to the
        // UI thread elsewhere in this class.
        listView.setAdapter(adapter);

        ivHintIcon = (ImageView) v.findViewById(R.id.ivHintIcon);
        tvHintSprintsEmpty = (TextView) v.findViewById(R.id.tvHintSprintsEmpty);

        FontUtils.setTypeFaceForViews(
                new TextView[]{
                        tvHintSprintsEmpty
                },
                new TextView[]{
                        btnBackToHq, btnDashboard, btnCallHq, tvNotifCount
                },
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears the finishing-sprint flag every time the list becomes visible again, for example
        // when coming back from a finish screen.
        AppData.getInstance().setFinishingSprint(false);

        updateTitleBar();
        renderHint();
        // checkIfPickedUp shows a toast when the first row has not been picked up, so
        // checkIfHasNotes runs only after that check passes.
        if(checkIfPickedUp()) {
            checkIfHasNotes();
        }

        // Receivers are registered only while the fragment is resumed. The first one starts a full
        // load-list sync and the second reloads the adapter from local data.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.registerReceiver(completeLoadListBr, new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));
        localBroadcastManager.registerReceiver(updatePackagesBr, new IntentFilter("68070fe376182502881e84c958b35ee3"));
        // Runs after the receivers are registered, so a sync started here can already deliver its
        // broadcasts to them.
        checkLastSync();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must unregister exactly the receivers registered in onResume, so broadcasts stop while
        // the fragment is paused.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(completeLoadListBr);
        localBroadcastManager.unregisterReceiver(updatePackagesBr);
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
        switch(item.getItemId()) {
            // A manual refresh syncs right away and skips the ten-minute check in checkLastSync.
            case R.id.ab_menu_sprint_list_refresh:
                Log.d(TAG, "Selected Refresh");
                getLoadList();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPressedFinish() {
        // Precondition: a row is selected and its stop has at least one package, because
        // packages.get(0) is read without a check.
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        if(appSettings.hasLeftWarehouse()) {
            PackageDataModel pack = ((DsaStopData) adapter.getItem(adapter.getSelected())).packages.get(0);
            proceedToCheckIfPickedUp(pack);
        } else {
            // Until the driver has left the warehouse, pressing finish only runs the
            // leave-warehouse check and does not go on to the finish flow.
            checkIfHasLeftWarehouse();
        }
    }

    @Override
    public void onPressedDetails() {
        // The progress indicator shown here is hidden in getSprintDetailsCb on success, error body
        // and failure alike, unless the fragment is paused or detached by then.
        showProgress(getString(R.string.label_getting_sprint_details));

        PackageDataModel pack = ((DsaStopData) adapter.getItem(adapter.getSelected())).packages.get(0);
        // Details are requested by the package_id of the selected stop's first package.
        api.getSprintDetails(pack.package_id, getSprintDetailsCb);
    }

    @Override
    public void onPressedDirections() {
        // getActivity returns null once the fragment is detached, so this guard must come before
        // the runOnUiThread call.
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(showDirectionSelectionRunnable);
    }

    @Override
    public void onPressedDelete() {
        if(!isAdded()) {
            return;
        }

        DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error), getString(R.string.error_message_feature_not_availale), getString(R.string.button_ok), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // do nothing
            }
        });
    }

    @Override
    public void onUpdatePackages() {
        if(!isAdded()) {
            return;
        }

        // The pickup check runs again on each package update, so the toast can appear again after
        // every reload while the first row is not picked up.
        if(checkIfPickedUp()) {
            checkIfHasNotes();
        }

        // Hides the progress shown by updateAdapterRunnable before the adapter reload started.
        hideProgress();
        renderHint();
        // The ListView is touched only on the UI thread, whichever thread delivers this callback.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onUpdatePackages");
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Picked-up packages near their destination go straight to the finish step. If the driver is
     * too far away, a comparison screen opens instead. Packages not yet picked up fall back to
     * checkIfPickedUp, whose return value is ignored here; it only shows a toast when the list's
     * first row is not picked up.
     */
    private void proceedToCheckIfPickedUp(PackageDataModel pack) {
        if(PackageDataUtil.isPickedUp(pack)) {
            if (!AddressDataUtil.tooFarFromDest(getContext(), pack)) {
                proceedToFinishStep(pack);
            } else {
                openDestinationComparisonFragment(pack);
            }
        } else {
            checkIfPickedUp();
        }
    }

    /**
     * Gathers the listed packages that getSimilarSprints groups with the chosen one. When none
     * come back, no screen opens. The branch order matters: the multi-stage check wins over the
     * carrier check, and only the default finish screen gets the whole group; the other two get
     * just the chosen package.
     */
    private void proceedToFinishStep(PackageDataModel pack) {
        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), adapter.getPackages(), pack);
        Log.d(TAG, "onPressedFinish=" + packs.size());

        if(packs.size() > 0) {
            if(PackageDataUtil.isMultiStage(getContext(), pack)) {
                PhoneMultiStageMainMenuFragment phoneMultiStageMainMenu = new PhoneMultiStageMainMenuFragment();
                phoneMultiStageMainMenu.setCallback(this);
                phoneMultiStageMainMenu.setPack(pack);
                ((BaseSprintDriveActivity) getActivity()).openFragment(phoneMultiStageMainMenu, R.id.mainContent, PhoneMultiStageMainMenuFragment.TAG, true, TAG);
            } else if(PackageDataUtil.isPackageForFedEx(pack)) {
                PhoneNoScanFinishSprintFragment phoneNoScanFinishSprintFragment = new PhoneNoScanFinishSprintFragment();
                phoneNoScanFinishSprintFragment.setCallback(this);
                phoneNoScanFinishSprintFragment.setPack(pack);
                ((BaseSprintDriveActivity) getActivity()).openFragment(phoneNoScanFinishSprintFragment, R.id.mainContent, PhoneNoScanFinishSprintFragment.TAG, true, TAG);
            } else {
                PhoneFinishSprintFragment phoneFinishSprintFragment = new PhoneFinishSprintFragment();
                phoneFinishSprintFragment.setCallback(this);
                phoneFinishSprintFragment.setPacks(packs);
                ((BaseSprintDriveActivity) getActivity()).openFragment(phoneFinishSprintFragment, R.id.mainContent, PhoneFinishSprintFragment.TAG, true, TAG);
            }
        }
    }

    /**
     * Starts a sync when at least ten minutes (600,000 ms) separate now and the stored last-sync
     * time. Math.abs makes a stored time in the future count as well: a value 15 minutes ahead
     * gives 900,000 ms, which passes the limit. A stored 0 gives a huge difference and always
     * syncs.
     */
    private void checkLastSync() {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        long lastSync = appSettings.getLastSprintListSyncValue();
        long timeNow = System.currentTimeMillis();

        long timeLimit = 10 * 60 * 1000;

        long timeDiff = Math.abs(timeNow - lastSync);
        Log.d(TAG, "checkLastSync timeDiff=" + timeDiff + ", limit=" + timeLimit);
        if(timeDiff >= timeLimit) {
            // new Handler() binds to the calling thread's looper, which is the main thread in
            // onResume. The 500 ms delay means loadSyncer has to check isAdded again before it
            // runs.
            Handler handler = new Handler();
            handler.postDelayed(loadSyncer, 500);
        }
    }

    /**
     * Writes the value through AppSettingsModel, the same settings object checkLastSync reads
     * from.
     */
    private void setLastSync(long lastSync) {
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        appSettings.setLastSprintListSyncValue(lastSync);
    }

    private Callback<GetSprintDetailsResponse> getSprintDetailsCb = new Callback<GetSprintDetailsResponse>() {
        @Override
        public void onResponse(Call<GetSprintDetailsResponse> call, Response<GetSprintDetailsResponse> response) {
            // isPaused comes from BaseFragment. A response that arrives while the fragment is
            // paused is dropped without touching the UI.
            if(isPaused) {
                return;
            }

            if(!isAdded()) {
                return;
            }

            hideProgress();
            GetSprintDetailsResponse body = response.body();
            // Retrofit returns a null body for non-2xx responses, so that case gets the default
            // error message.
            if(body != null) {
                // The result string is matched against ResultType.SUCCESS ignoring case. Any other
                // result shows the server's error_message.
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // The selected row is read again when the response arrives, not when the
                    // request was sent.
                    PackageDataModel pack = ((DsaStopData) adapter.getItem(adapter.getSelected())).packages.get(0);

                    PhoneSprintDetailsFragment phoneSprintDetailsFragment = new PhoneSprintDetailsFragment();
                    phoneSprintDetailsFragment.setSprintDetails(body.sprint_details);
                    phoneSprintDetailsFragment.setPack(pack);
                    ((BaseSprintDriveActivity) getActivity()).openFragment(phoneSprintDetailsFragment, R.id.mainContent, PhoneSprintDetailsFragment.TAG, true, TAG);
                } else {
                    showError(body.error_message);
                }
            } else {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetSprintDetailsResponse> call, Throwable t) {
            if(isPaused) {
                return;
            }

            if(!isAdded()) {
                return;
            }

            hideProgress();
            // UnknownHostException means the host could not be resolved, which usually means no
            // network, so the connection message is shown. Every other failure gets the generic
            // message.
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A completed-load-list broadcast received while paused is ignored, not queued.
            if(isPaused) {
                return;
            }

            getLoadList();
        }
    };

    private BroadcastReceiver updatePackagesBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike the other receiver, this one checks only isAdded and not isPaused.
            if(!isAdded()) {
                return;
            }

            updateAdapter();
        }
    };

    /**
     * Success and failure handle the UI the same way: hide progress, refresh the title and reload
     * the adapter. Both then run the tracking-log service and store the current time as the last
     * sync. Only failure also shows the manager's error text as a toast.
     */
    private ILoadListSyncManagerCallback loadListSyncManagerCb = new ILoadListSyncManagerCallback() {
        @Override
        public void onLoadListSyncOk() {
            if(!isAdded()) {
                Log.d(TAG, "onLoadListSyncOk fragment is not added");
                return;
            }

            Log.d(TAG, "onLoadListSyncOk");
            hideProgress();
            updateTitleBar();
            updateAdapter();

            TrackingLogService.getInstance(getActivity()).execute(TAG);

            AppSettingsUtils.setLastSync(getContext(), System.currentTimeMillis());
        }

        @Override
        public void onLoadListSyncFailed(String error_message) {
            if(!isAdded()) {
                Log.d(TAG, "onLoadListSyncFailed fragment is not added");
                return;
            }

            Log.d(TAG, "onLoadListSyncFailed");
            hideProgress();
            updateTitleBar();
            updateAdapter();
            showToast(error_message);
            TrackingLogService.getInstance(getActivity()).execute(TAG);

            AppSettingsUtils.setLastSync(getContext(), System.currentTimeMillis());
        }

        @Override
        public void showMessage(String message) {
            if(!isAdded()) {
                Log.d(TAG, "showMessage fragment is not added");
                return;
            }

            Log.d(TAG, "showMessage");
            // When rows are already on screen, a fixed "updating" label replaces the manager's
            // message. The manager's own text is shown only while the list is empty.
            if(adapter.getCount() > 0) {
                showProgress(getString(R.string.label_loader_updating_load_list));
            } else {
                showProgress(message);
            }
        }
    };

    /**
     * Posted with a delay from checkLastSync, so it checks isAdded again before syncing.
     */
    private Runnable loadSyncer = new Runnable() {
        @Override
        public void run() {
            if(!isAdded()) {
                Log.d(TAG, "loadSyncer fragment is not added");
                return;
            }

            getLoadList();
        }
    };

    private void getLoadList() {
        // A sync needs a checked-out vehicle and a finished vehicle checklist. Each missing step
        // shows its own toast and no sync starts.
        if(appData.getVehicle_id() != null) {
            if(appData.isVehicleChecklistDone()) {
                Log.d(TAG, "getLoadList");
                if(loadListSyncManager == null) {
                    // Built with the application context, so the manager does not hold on to this
                    // fragment's activity.
                    loadListSyncManager = new LoadListSyncManager(getActivity().getApplicationContext(), loadListSyncManagerCb);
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
        // A finish screen reports saved data here, and the list reloads from storage.
        updateAdapter();
    }

    /**
     * Each of these helpers returns early when detached, because getActivity would be null, then
     * posts its runnable to the UI thread.
     */
    private void updateAdapter() {
        if(!isAdded()) {
            return;
        }

        FragmentUtils.runOnUiThread(this, updateAdapterRunnable);
    }

    private void updateTitleBar() {
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(updateTitleBarRunnable);
    }

    private void renderHint() {
        if(!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderHintRunnable);
    }

    /**
     * Precondition: a selected row whose stop has at least one package. That first package becomes
     * the destination.
     */
    private Runnable showDirectionSelectionRunnable = new Runnable() {
        @Override
        public void run() {
            PackageDataModel pack = ((DsaStopData) adapter.getItem(adapter.getSelected())).packages.get(0);

            PhoneDirectionSelectionFragment directionSelectFragment = new PhoneDirectionSelectionFragment();
            directionSelectFragment.setDestination(pack);
            ((BaseSprintDriveActivity) getActivity()).openFragment(directionSelectFragment, R.id.mainContent, PhoneDirectionSelectionFragment.TAG, true, TAG);
        }
    };

    private Runnable updateTitleBarRunnable = new Runnable() {
        @Override
        public void run() {
            ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();

            // The title is the sprint-list label, followed by ": " and the route code when one is
            // set and not empty. For a route code "R12" the title ends in ": R12"; a null or empty
            // code leaves the plain label.
            String formattedTitle = getString(R.string.label_fragment_title_sprint_list);
            if(AppStateUtils.getRouteCode(getContext()) != null) {
                String route_code = AppStateUtils.getRouteCode(getContext());
                if(route_code.length() > 0) {
                    formattedTitle += ": " + route_code;
                }
            }

            actionBar.setTitle(getTitleWithCustomFont(formattedTitle));
        }
    };

    /**
     * When the list has rows, the hint panel is hidden and the notification panel is shown only if
     * the list data holds notifications. The badge shows the unread count and is hidden at zero.
     * When the list is empty, the hint panel shows an upload icon while updates are still pending
     * and a warning icon otherwise.
     */
    private Runnable renderHintRunnable = new Runnable() {
        @Override
        public void run() {
            int unread;
            if(adapter.getCount() > 0) {
                rlHintPanel.setVisibility(View.INVISIBLE);

                DsaSprintListViewData listData = adapter.getSprintListViewData();

                if(listData.getNotifications().size() > 0) {
                    llNotifPanel.setVisibility(View.VISIBLE);

                    // The badge count comes from DsaNotificationsData's unread list, not from the
                    // notifications held by the list data.
                    unread = DsaNotificationsData.getAllUnread(getContext()).size();
                    if(unread > 0) {
                        tvNotifCount.setText(Integer.toString(unread));
                        tvNotifCount.setVisibility(View.VISIBLE);
                    } else {
                        tvNotifCount.setText("");
                        tvNotifCount.setVisibility(View.INVISIBLE);
                    }
                } else {
                    llNotifPanel.setVisibility(View.INVISIBLE);
                    tvNotifCount.setVisibility(View.INVISIBLE);
                }
            } else {
                rlHintPanel.setVisibility(View.VISIBLE);
                llNotifPanel.setVisibility(View.INVISIBLE);

                if (PackageDataUtil.hasPendingUpdates(getContext())) {
                    ivHintIcon.setImageResource(R.drawable.cloud_upload_818181_80);
                    tvHintSprintsEmpty.setText(R.string.label_sprint_sending_updates);
                } else {
                    ivHintIcon.setImageResource(R.drawable.exclamation_triangle_818181_80);
                    tvHintSprintsEmpty.setText(R.string.label_sprint_list_empty);
                }
            }

            // Runs on every render, so any list reload can start the leave-warehouse flow.
            // leftWarehouseDialog keeps it from starting twice.
            checkIfHasLeftWarehouse();
        }
    };

    /**
     * Returns true for an empty list. Otherwise only the first package of the first row is
     * checked, whatever row is selected.
     */
    private boolean checkIfPickedUp() {
        Log.d(TAG, "adapter.getCount=" + adapter.getCount());
        if(adapter.getCount() > 0) {
            PackageDataModel pack = ((DsaStopData) adapter.getItem(0)).packages.get(0);
            if(!PackageDataUtil.isPickedUp(pack)) {
                showToast(getString(R.string.error_message_sprint_list_package_not_picked_up));
                return false;
            }
        }
        return true;
    }

    private void checkIfHasNotes() {
    }

    @Override
    public void onStageFinished() {
        Log.d(TAG, "onStageFinished");
        updateAdapter();
    }

    private Runnable updateAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            // The progress indicator shown here is hidden by onUpdatePackages or by the later sync
            // callbacks.
            showProgress(getString(R.string.label_loader_getting_load_list));

            Log.d(TAG, "updateAdapter");
            adapter.updatePackages();
        }
    };

    /**
     * The comparison screen gets both this finish callback and this multi-stage callback, along
     * with every listed package, so it can continue either flow from here.
     */
    private void openDestinationComparisonFragment(PackageDataModel pack) {
        PhoneDestinationComparisonFragment fragment = new PhoneDestinationComparisonFragment();
        fragment.setCallback(this);
        fragment.setMultiStageCallback(this);
        fragment.setPack(pack);
        fragment.setAllPacks(adapter.getPackages());
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDestinationComparisonFragment.TAG, true, TAG);
    }

    /**
     * Returns false when detached, when the list is empty, or when the warehouse has already been
     * left. For the hard-coded client the leave log is saved with no dialog, and true is returned
     * before the flag is actually stored; that happens later in BatchSaveTrackingLogsTask. For
     * other clients a dialog is shown. Because the dialog does not block, the returned
     * hasLeftWarehouse is still false on that first call.
     */
    private boolean checkIfHasLeftWarehouse() {
        if(!isAdded()) {
            return false;
        }

        if(adapter.getCount() > 0) {
            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
            if(!appSettings.hasLeftWarehouse()) {
                if (AppStateUtils.getClients_name(getContext()).equalsIgnoreCase("ANTECH")){
                    if(!leftWarehouseDialog) {
                        leftWarehouseDialog = true;
                        saveLeaveWarehouseLog("");
                    }
                    return true;
                }

                if(!leftWarehouseDialog) {
                    leftWarehouseDialog = true;
                    DialogUtils.showLeaveWarehouseDialog(getActivity(), new ITextInputDialogListener() {
                        @Override
                        public void onSubmit(String value) {
                            // Any non-empty input leads to fetching the late-departure reason
                            // codes. Empty input saves the leave log with no reason.
                            if(value.length() > 0) {
                                getDsaLateDepartureNotes();
                            } else {
                                saveLeaveWarehouseLog("");
                            }
                        }

                        @Override
                        public void onCancel() {
                            leftWarehouseDialog = false;
                        }
                    });
                }

                return appSettings.hasLeftWarehouse();
            }
        }

        return false;
    }

    /**
     * A stop whose formatted address equals the returns label asks for confirmation to complete
     * returns. For the hard-coded client, a first package of type delivery opens the route
     * summary, and any other type goes through the early-pickup check first. Every other case goes
     * on to the distance check. An empty or null address skips both special cases.
     */
    private void performDsaFinishMode(){
        if(!isAdded()) {
            return;
        }

        PackageDataModel pack;

        DsaStopData stop = (DsaStopData) adapter.getItem(adapter.getSelected());
        String formatted_address = stop.formatted_address;

        // check if stop is not for returns
        if(formatted_address != null && formatted_address.length() > 0) {
            String returns_str = getString(R.string.label_finish_sprint_returns);
            if(formatted_address.equalsIgnoreCase(returns_str)) {
                promptCompleteReturns();
                return;
            }

            // check if stop has pickups to be delivered
            String client_name = stop.client_name;
            if(client_name != null && client_name.length() > 0 && client_name.equalsIgnoreCase("ANTECH")) {
                if(stop.packages != null && stop.packages.size() > 0 ) {
                    pack = stop.packages.get(0);
                    // Precondition: the first package has a non-null action_type, since
                    // equalsIgnoreCase is called on it directly.
                    if(pack.action_type.equalsIgnoreCase("delivery")) {
                        showAntechRouteSummary();
                        return;
                    } else {
                        if(checkIfAntechPickupIsEarly(pack)) {
                            return;
                        }
                    }
                }
            }
        }

        // proceed to finishing pickup
        checkDistanceFromDest();
    }

    /**
     * The same split as in proceedToCheckIfPickedUp, but it leads into the DSA finish step and
     * does not check pickup state.
     */
    private void checkDistanceFromDest() {
        PackageDataModel pack = ((DsaStopData) adapter.getItem(adapter.getSelected())).packages.get(0);

        if (!AddressDataUtil.tooFarFromDest(getContext(), pack)) {
            proceedToDsaFinishStep(pack);
        } else {
            openDestinationComparisonFragment(pack);
        }
    }

    /**
     * Both times are in milliseconds, as the /1000 in the log line shows, and the threshold is
     * compared in the same unit. Example: eta 30 minutes away gives timeDiff 1,800,000; with a
     * 900,000 threshold the prompt appears and true stops the caller. A null package or an eta
     * already past returns false.
     */
    private boolean checkIfAntechPickupIsEarly(PackageDataModel pack) {
        if(pack != null) {
            long currentTimeGmt = SprintDriveServerTime.getInstance(getContext()).getCurrentTime(getContext());
            long timeDiff;

            Log.d(TAG, "checkIfAntechPickupIsEarly timeGmt=" + currentTimeGmt / 1000 + ", packEta=" + (pack.eta / 1000));

            timeDiff = pack.eta - currentTimeGmt;

            if(timeDiff >= AppSettingsUtils.getEarlyPickupThreshold(getContext())) {
                promptTooEarlyPickup();
                return true;
            }
        }
        return false;
    }

    private void promptTooEarlyPickup() {
        if(!isAdded()) {
            return;
        }

        DialogUtils.showConfirmationDialog(
                getActivity(), getString(R.string.dialog_title_warning),
                getString(R.string.dialog_message_confirm_too_early),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        // Choosing Yes continues at the distance check, so the early-pickup check
                        // is not run a second time.
                        checkDistanceFromDest();

                    }

                    @Override
                    public void onNoPress() {
                        // do nothing
                    }
                });
    }

    private void proceedToDsaFinishStep(PackageDataModel pack) {
        if(!isAdded()) {
            return;
        }

        String client_name = pack.client_name;
        if(client_name != null && client_name.length() > 0) {
            // Pickups for the hard-coded client replace the top fragment instead of pushing a new
            // screen with this fragment's TAG.
            if (client_name.equalsIgnoreCase("ANTECH")&& pack.action_type.equalsIgnoreCase("pickup")) {
                proceedToAntechPickup(pack);
                return;
            }
        }

        PhoneDsaFinishSprintFragment fragment = new PhoneDsaFinishSprintFragment();
        // The finish screen gets every listed package that getDsaSimilarSprints groups with the
        // selected one.
        fragment.setPacks(PackageDataUtil.getDsaSimilarSprints(getContext(), adapter.getPackages(), pack));
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaFinishSprintFragment.TAG, true, TAG);
    }

    private void proceedToAntechPickup(PackageDataModel pack) {
        if(!isAdded()) {
            return;
        }

        PhoneDsaAntechPickupMainFragment fragment = new PhoneDsaAntechPickupMainFragment();
        fragment.setPack(pack);
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneDsaAntechPickupMainFragment.TAG);
    }

    private void getDsaLateDepartureNotes() {
        UserData userData = UserDataUtils.getUserData(getContext());
        // With no user data, nothing is fetched and the flag is cleared, so the leave-warehouse
        // dialog can appear again on the next render.
        if(userData != null) {
            showProgress(getString(R.string.label_loader_getting_late_departure_reasons));
            // A fixed code string is sent along with the request, and the reply goes to
            // getDsaLateReasonCodesCb.
            api.getDsaLateReasonCodes("BERGEN", getDsaLateReasonCodesCb);
        } else {
            leftWarehouseDialog = false;
        }
    }

    /**
     * Every error path clears leftWarehouseDialog so the flow can start again. On success the flag
     * stays set until the reasons dialog is submitted or cancelled.
     */
    private Callback<GetDsaLateReasonCodesResponse> getDsaLateReasonCodesCb = new Callback<GetDsaLateReasonCodesResponse>() {
        @Override
        public void onResponse(Call<GetDsaLateReasonCodesResponse> call, Response<GetDsaLateReasonCodesResponse> response) {
            if(!isAdded()) {
                leftWarehouseDialog = false;
                return;
            }

            hideProgress();

            GetDsaLateReasonCodesResponse body = response.body();
            if(body != null) {
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    List<String> reason_codes = body.reasons;
                    // A null reasons list becomes an empty list, so the reasons dialog still
                    // opens.
                    if(reason_codes == null) {
                        reason_codes = new ArrayList<>();
                    }
                    showReasonsDialog(reason_codes);
                } else {
                    showError(body.error_message);
                    leftWarehouseDialog = false;
                }
            } else {
                showError(getString(R.string.error_message_default));
                leftWarehouseDialog = false;
            }
        }

        @Override
        public void onFailure(Call<GetDsaLateReasonCodesResponse> call, Throwable t) {
            if(!isAdded()) {
                leftWarehouseDialog = false;
                return;
            }

            leftWarehouseDialog = false;
            hideProgress();
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * A non-empty selection is saved as the notes of the leave-warehouse log. An empty selection
     * or a cancel clears the flag, and no log is written.
     */
    private void showReasonsDialog(List<String> reason_codes) {
        DsaDialogUtils.showLateDepartureReasons(getActivity(), reason_codes, new ITextInputDialogListener() {
            @Override
            public void onSubmit(String value) {
                Log.d(TAG, "showLateDepartureReasons onSubmit=" + value);
                if(value.length() > 0) {
                    saveLeaveWarehouseLog(value);
                } else {
                    leftWarehouseDialog = false;
                }
            }

            @Override
            public void onCancel() {
                leftWarehouseDialog = false;
            }
        });
    }

    /**
     * On Yes, the selected row is read again and all its packages are marked as scanned in the
     * background.
     */
    private void promptCompleteReturns() {
        if(!isAdded()) {
            return;
        }

        DialogUtils.showConfirmationDialog(
                getActivity(),
                getString(R.string.dialog_title_info),
                getString(R.string.dialog_message_prompt_complete_returns),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        DsaStopData stop = (DsaStopData) adapter.getItem(adapter.getSelected());
                        SaveStopPacksAllScanned task = new SaveStopPacksAllScanned(stop);
                        task.execute();
                    }

                    @Override
                    public void onNoPress() {
                        // do nothing
                    }
                }
        );
    }

    /**
     * Same Yes action as promptCompleteReturns, shown with a different message.
     */
    private void promptDeliverAntechPickups() {
        if(!isAdded()) {
            return;
        }

        DialogUtils.showConfirmationDialog(
                getActivity(),
                getString(R.string.dialog_title_info),
                getString(R.string.dialog_message_prompt_deliver_antech_pickups),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                new IConfirmDialogListener() {
                    @Override
                    public void onYesPress() {
                        DsaStopData stop = (DsaStopData) adapter.getItem(adapter.getSelected());
                        SaveStopPacksAllScanned task = new SaveStopPacksAllScanned(stop);
                        task.execute();
                    }

                    @Override
                    public void onNoPress() {
                        // do nothing
                    }
                }
        );
    }

    /**
     * Builds one label per package: customer_order_number, or package_description when the order
     * number is null or empty. Packages with neither are skipped. For example, an empty order
     * number with description "BOX-1" gives "BOX-1". The labels are stored as scanned and then
     * processed.
     */
    private class SaveStopPacksAllScanned extends AsyncTask<Void, Void, Void> {
        private DsaStopData stop;

        public SaveStopPacksAllScanned(DsaStopData stop) {
            this.stop = stop;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<String> scanned_labels = new ArrayList<>();
            String barcode;
            for(PackageDataModel pack : stop.packages) {
                barcode = pack.customer_order_number;
                if(barcode == null) {
                    barcode = "";
                }
                if(barcode.length() == 0) {
                    barcode = pack.package_description;
                }
                if(barcode == null) {
                    barcode = "";
                }
                if(barcode.length() > 0) {
                    scanned_labels.add(barcode);
                }
            }

            DsaFedExFinishSprintData.setScannedLabels(getContext(), scanned_labels);
            DsaFedExFinishSprintData.processData(getContext(), new DsaFedExFinishSprintData.IProcessDataCallback() {
                @Override
                public void onFinishedProcessing() {
                    Log.d(TAG, "DsaFedExFinishSprintData onFinishedProcessing");
                    // Writes 0 as the last-sync time and resets the last-shown check details
                    // before refreshing the list view data.
                    AppSettingsUtils.setLastSync(getContext(), 0);
                    AppStateUtils.setLastShownCheckDetails(getContext(), 0);
                    DsaSprintListViewData.getInstance(getContext()).update(new ISprintListViewDataCallback() {
                        @Override
                        public void onUpdateData() {
                            // The data-update callback can run off the main thread, so UI work is
                            // posted to the main looper. The adapter reloads only while the
                            // fragment is still attached.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    if(isAdded()) adapter.updatePackages();
                                }
                            });
                        }
                    });
                }
            });

            return null;
        }
    }

    /**
     * Keeps only packages whose quantity is not "0". The summary opens only when at least one such
     * package remains and the list has exactly one stop; otherwise a toast is shown. For example,
     * quantities "2", "0", "1" on the only stop give a summary with two packages. The summary gets
     * a new stop that copies name, address and client, so the adapter's stop stays unchanged.
     */
    private void showAntechRouteSummary() {
        if(!isAdded()) {
            return;
        }

        DsaStopData stop = (DsaStopData) adapter.getItem(adapter.getSelected());
        List<PackageDataModel> packs = stop.packages;
        List<PackageDataModel> pickedUpPacks = new ArrayList<>();

        if(packs != null) {
            for(PackageDataModel pack : packs) {
                // Precondition: quantity is non-null on every package of the stop, since
                // equalsIgnoreCase is called on it directly.
                if(pack.quantity.equalsIgnoreCase("0")) {
                    continue;
                }
                pickedUpPacks.add(pack);
            }
        }

        if(pickedUpPacks.size() > 0 && adapter.getCount() == 1) {
            DsaStopData pickupStop = new DsaStopData();
            pickupStop.formatted_name = stop.formatted_name;
            pickupStop.formatted_address = stop.formatted_address;
            pickupStop.client_name = stop.client_name;
            pickupStop.packages = pickedUpPacks;

            PhoneDsaAntechRouteSummaryFragment fragment = new PhoneDsaAntechRouteSummaryFragment();
            fragment.setStop(pickupStop);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaAntechRouteSummaryFragment.TAG, true, TAG);
            return;
        }

        showToast(getString(R.string.error_message_antech_pickup_empty));
    }

    /**
     * Logs leaving the warehouse for every package whose action_type is "delivery" (ignoring
     * case), with the reason as notes. Packages with a null type are skipped.
     */
    private void saveLeaveWarehouseLog(String reason_code) {
        List<PackageDataModel> deliveries = new ArrayList<>();
        String action_type;
        for(PackageDataModel pack : adapter.getPackages()) {
            action_type = pack.action_type;
            if(action_type != null) {
                if(action_type.equalsIgnoreCase("delivery")) {
                    deliveries.add(pack);
                }
            }
        }

        BatchSaveTrackingLogsTask saveTrackingLogsForPackages = new BatchSaveTrackingLogsTask(getContext(), deliveries, reason_code, TrackingLogType.LEAVE_WAREHOUSE);
        saveTrackingLogsForPackages.execute();
    }

    /**
     * Logs the start of the route for every "pickup" package, with empty notes. It is called only
     * after the leave-warehouse log task has finished.
     */
    private void saveStartRouteLog() {
        List<PackageDataModel> pickups = new ArrayList<>();
        String action_type;
        for(PackageDataModel pack : adapter.getPackages()) {
            action_type = pack.action_type;
            if(action_type != null) {
                if(action_type.equalsIgnoreCase("pickup")) {
                    pickups.add(pack);
                }
            }
        }

        SaveTrackingLogsForPackagesTask saveTrackingLogsForPackages = new SaveTrackingLogsForPackagesTask(getContext(), pickups, "", TrackingLogType.START_ROUTE);
        saveTrackingLogsForPackages.execute();
    }

    /**
     * Chains the steps after the leave-warehouse logs are saved: the start-route logs are queued
     * next, the left-warehouse setting is stored, and the dialog flag is cleared. Only after the
     * setting is stored does onPressedFinish get past its warehouse check.
     */
    private class BatchSaveTrackingLogsTask extends SaveTrackingLogsForPackagesTask {
        public BatchSaveTrackingLogsTask(Context context, List<PackageDataModel> packs, String notes, TrackingLogType trackingLogType) {
            super(context, packs, notes, trackingLogType);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            saveStartRouteLog();

            AppSettingsModel.getInstance(PhoneDsaSprintListFragment.this.getContext()).setLeftWarehouse(true);
            leftWarehouseDialog = false;
        }
    }

    /**
     * Pushes the notifications list with this fragment's TAG, the same as the other screens opened
     * from here.
     */
    private void showNotifications() {
        if(!isAdded()) {
            return;
        }

        PhoneDsaNotificationsListFragment fragment = new PhoneDsaNotificationsListFragment();
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneDsaNotificationsListFragment.TAG, true, TAG);
    }
}
