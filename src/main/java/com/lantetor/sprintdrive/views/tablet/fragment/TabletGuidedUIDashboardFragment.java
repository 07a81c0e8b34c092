/*
 * The tablet home grid routes taps to clocking in or out, express pickup, vehicle setup or the
 * sprint list. Position 0 handles clocking, position 1 chooses between express pickup, the vehicle
 * flow and sprints from the load-list and checklist state in AppData, position 2 is the vehicle
 * flow, and any later position opens sprints. Every branch that opens another activity also
 * finishes this one. Clocking in sends the current or HQ location to the API under a progress
 * indicator, and clockInCallback records the result in AppData and redraws. While resumed, a local
 * broadcast receiver redraws the grid whenever the matching action is sent.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIClockOutActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIExpressPickupActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUISprintListActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIVehicleChecklistActivity;
import com.lantetor.sprintdrive.views.tablet.activity.TabletGuidedUIVehicleInputActivity;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletGuidedUIDashboardFragmentAdapter;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletGuidedUIDashboardFragment extends BaseFragment {
    public static final String TAG = TabletGuidedUIDashboardFragment.class.getSimpleName();

    private TabletGuidedUIDashboardFragmentAdapter adapter;
    private GridView gridView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter gets only a context; renderUI calls notifyDataSetChanged so the grid redraws
        // after clock-in or a broadcast.
        adapter = new TabletGuidedUIDashboardFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_dashboard, null);

        // Grid View
        gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are fixed slots, and default catches position 3 and anything beyond
                // it.
                switch (position) {
                    case 0:
                        handleUserClick();
                        break;
                    case 1:
                        AppData appData = AppData.getInstance();

                        // A load list counts only when its id is non-null and positive. For
                        // example, null or 0 goes to express pickup, while 7 goes to sprints if
                        // the checklist is done and to the vehicle flow if not.
                        if (appData.getVehicle_load_list_id() != null && appData.getVehicle_load_list_id() > 0) {
                            if (appData.isVehicleChecklistDone()) {
                                handleSprintsClick();
                            } else {
                                handleVehicleClick();
                            }
                        } else {
                            handleExpressPickupClick();
                        }
                        break;
                    case 2:
                        handleVehicleClick();
                        break;
                    default:
                        handleSprintsClick();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listen for any changes to the data
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // The receiver fires only for broadcasts with exactly this action string; registering here
        // and unregistering in onPause limits it to the resumed period.
        localBroadcastManager.registerReceiver(completeLoadListBr, new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));

        renderUI();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        localBroadcastManager.unregisterReceiver(completeLoadListBr);

        super.onPause();
    }

    private void renderUI() {
        // This uses the same rule as the add-ons grid: one cell takes the full width, and any
        // other count uses two columns.
        if (adapter.getCount() == 1) {
            gridView.setNumColumns(1);
        } else {
            gridView.setNumColumns(2);
        }

        adapter.notifyDataSetChanged();
    }

    // CLOCK IN
    private Callback<SprintDriveAPIBaseResponse> clockInCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            SprintDriveAPIBaseResponse body = response.body();
            // The success flag is stored before the isPaused and isAdded checks, so a clock-in
            // that finishes after the user left is still recorded.
            if (body != null && ResultType.SUCCESS.getValue().equalsIgnoreCase(body.result)) {
                AppData.getInstance().setIs_clocked_in(true);
            }
            // Sanity Check
            if (isPaused) return;
            if (!isAdded()) return;

            // The progress indicator from handleUserClick is hidden here only while the fragment
            // is active; the early returns above skip all UI work.
            hideProgress();

            if (body != null) {
                // The result is compared case-insensitively with the SUCCESS value; any other
                // result shows the server's error_message.
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    AppData.getInstance().setIs_clocked_in(true);

                    renderUI();
                } else {
                    showError(body.error_message);
                }
            } else {
                // Retrofit returns a null body for non-2xx responses, which end up here with the
                // default error.
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            // Sanity Check
            if (isPaused) return;
            if (!isAdded()) return;

            hideProgress();

            // UnknownHostException, raised when the host name cannot be resolved, gets the
            // connection message; every other failure gets the default one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderUI();
        }
    };

    private void handleUserClick() {
        AppData appData = AppData.getInstance();
        // A driver who is already clocked in goes to the clock-out activity; otherwise a clock-in
        // request is sent.
        if (appData.is_clocked_in()) {
            // Go to clock out
            Intent intent = new Intent(getActivity(), TabletGuidedUIClockOutActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else {
            // Do clock in
            showProgress(getString(R.string.label_loader_clock_in));

            Log.d(TAG, "Clock In");

            Location currentLocation = appData.getCurrentLocation();
            // Without a current location fix, the HQ location is sent instead.
            if (currentLocation == null) currentLocation = appData.getHqLocation();

            SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
            // The outcome arrives asynchronously in clockInCallback, which hides the progress
            // shown above.
            api.clockIn(currentLocation.getLatitude(), currentLocation.getLongitude(), clockInCallback);
        }
    }

    private void handleExpressPickupClick() {
        Intent intent = new Intent(getActivity(), TabletGuidedUIExpressPickupActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    private void handleVehicleClick() {
        AppData appData = AppData.getInstance();
        if (appData.is_clocked_in()) {
            // A chosen vehicle with an unfinished checklist goes to the checklist; no vehicle, or
            // a finished checklist, goes to vehicle input.
            if (appData.getVehicle_id() != null && !appData.isVehicleChecklistDone()) {
                Intent vehicleChecklistIntent = new Intent(getActivity(), TabletGuidedUIVehicleChecklistActivity.class);
                startActivity(vehicleChecklistIntent);
                getActivity().finish();
            } else {
                Intent vehicleInputIntent = new Intent(getActivity(), TabletGuidedUIVehicleInputActivity.class);
                startActivity(vehicleInputIntent);
                getActivity().finish();
            }
        } else {
            // Vehicle setup needs a clock-in first, so the driver gets an error instead of
            // navigation.
            showError(getString(R.string.error_message_not_clocked_in));
        }
    }

    private void handleSprintsClick() {
        Intent intent = new Intent(getActivity(), TabletGuidedUISprintListActivity.class);
        startActivity(intent);
        // Finishing the dashboard means Back from the sprint list does not return here.
        getActivity().finish();
    }

}
