/*
 * Shows the tablet dashboard as a grid whose item positions map to four actions: clock in or out,
 * switch to the express pickup tab, open a vehicle screen, or switch to the sprint list tab.
 * Clock-in and vehicle routing read the shared AppData singleton. Clocking in calls the API, and
 * the reply arrives in clockInCallback, which records the clocked-in state and refreshes the
 * adapter so the grid reflects it. The adapter is built in onCreate so it exists before
 * onCreateView binds it to the grid.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.tablet.ITabbedTabletView;
import com.lantetor.sprintdrive.views.tablet.MainMenuTabTablet;
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletDashboardFragmentAdapter;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletDashboardFragment extends BaseFragment {

    public static final String TAG = TabletDashboardFragment.class.getSimpleName();

    private TabletDashboardFragmentAdapter adapter;

    /**
     * Receives the clock-in reply started by handleUserClick, which also showed the progress
     * indicator that this callback hides.
     */
    private Callback<SprintDriveAPIBaseResponse> clockInCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            SprintDriveAPIBaseResponse clientRes = response.body();
            // The clocked-in flag is stored before the paused and attached checks, so a successful
            // clock-in is recorded in AppData even when the fragment can no longer update its UI.
            if(clientRes != null && clientRes.result.equalsIgnoreCase( ResultType.SUCCESS.getValue())) {
                AppData.getInstance().setIs_clocked_in(true);
            }
            // While paused or detached, no progress or error UI is touched, since getString and
            // dialogs need the fragment attached to its activity.
            if(isPaused) {
                return;
            }
            if(!isAdded()){
                return;
            }
            hideProgress();

            if(clientRes != null) {
                if(clientRes.result.equalsIgnoreCase( ResultType.SUCCESS.getValue())) {
                    // success
                    AppData.getInstance().setIs_clocked_in(true);
                    // Tells the grid to rebuild its items from the adapter now that the clocked-in
                    // state has changed.
                    adapter.notifyDataSetChanged();
                } else {
                    //failure
                    showError(clientRes.error_message);
                }
            } else {
                // A missing body, which Retrofit gives for a non-2xx HTTP reply, falls back to the
                // generic error text.
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if(isPaused){
                return;
            }
            if(!isAdded()){
                return;
            }
            hideProgress();
            // UnknownHostException is raised when the host name cannot be resolved, for example
            // with no connection, so it gets the connection message; every other failure gets the
            // generic one.
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                // unexpected error
                showError(getString(R.string.error_message_default));
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new TabletDashboardFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_dashboard, null);

        // bind views
        GridView gridView = (GridView) v.findViewById(R.id.gridView);

        // set adapters
        gridView.setAdapter(adapter);

        // bind events
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position is the grid index: 0 is user, 1 is express pickup, 2 is vehicle, and
                // any other position, such as 3, opens sprints. The adapter's item order must
                // match this mapping.
                switch (position) {
                    case 0: // user
                        handleUserClick();
                        break;
                    case 1: // express pickup
                        handleExpressPickupClick();
                        break;
                    case 2: // vehicle
                        handleVehicleClick();
                        break;
                    default: // SPRINTS
                        handleSprintsClick();
                        break;
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // change the action bar title to the dashboard title
        ActionBar actionBar = ( (BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        // Set on every resume so the dashboard title returns whenever this fragment becomes
        // visible again.
        actionBar.setTitle( getTitleWithCustomFont( getString(R.string.label_fragment_title_dashboard) ) );
    }

    /**
     * Event handle for the user gridview option click
     */
    private void handleUserClick() {
        AppData appData = AppData.getInstance();

        // When already clocked in, the tile opens the clock-out screen in mainContent; otherwise
        // it starts a clock-in request.
        if( appData.is_clocked_in() ) {
            // open the clock out fragment
            TabletClockOutFragment tabletClockOutFragment = new TabletClockOutFragment();
            ( (BaseSprintDriveActivity)getActivity() ).openFragment(tabletClockOutFragment, R.id.mainContent, TabletClockOutFragment.TAG, true, TAG);
        } else {
            // clock in
            showProgress(getString(R.string.label_loader_clock_in));

            Log.d(TAG, "Clock In");
            Location currentLocation = appData.getCurrentLocation();

            // fall back to the HQ location when the current location is unknown
            if( currentLocation == null ) {
                // With no current fix, the HQ location is sent instead, so the clock-in still
                // carries coordinates.
                currentLocation = appData.getHqLocation();
            }

            SprintDriveAPIWrapper api = new SprintDriveAPIWrapper( getActivity() );
            // The request is asynchronous; the progress shown above stays up until clockInCallback
            // hides it.
            api.clockIn(currentLocation.getLatitude(),
                    currentLocation.getLongitude(),
                    clockInCallback);
        }
    }

    /**
     * Event handle for the express pickup gridview option click
     */
    private void handleExpressPickupClick() {
        ( (ITabbedTabletView) getActivity() ).switchToTab(MainMenuTabTablet.EXPRESS_PICKUP);
    }

    /**
     * Event handle for the vehicle gridview option click
     */
    private void handleVehicleClick() {
        AppData appData = AppData.getInstance();

        // Vehicle access requires clocking in first. With a vehicle id but an unfinished
        // checklist, the checklist opens; with no vehicle id, or a finished checklist, the vehicle
        // input screen opens.
        if( !appData.is_clocked_in() ) {
            showError(getString(R.string.error_message_not_clocked_in));
        } else if( appData.getVehicle_id() != null && appData.isVehicleChecklistDone() == false ) {
            // open the vehicle checklist fragment
            TabletVehicleChecklistFragment vehicleChecklistFragment = new TabletVehicleChecklistFragment();
            ( (BaseSprintDriveActivity)getActivity() ).openFragment(vehicleChecklistFragment, R.id.mainContent, TabletVehicleChecklistFragment.TAG, true, TAG);
        } else {
            // open the vehicle input fragment
            TabletVehicleInputFragment vehicleInputFragment = new TabletVehicleInputFragment();
            ( (BaseSprintDriveActivity)getActivity() ).openFragment(vehicleInputFragment, R.id.mainContent, TabletVehicleInputFragment.TAG, true, TAG);

        }
    }

    /**
     * Event handler for the sprints gridview option click
     */
    private void handleSprintsClick() {
        ( (ITabbedTabletView) getActivity() ).switchToTab(MainMenuTabTablet.SPRINT_LIST);
    }
}
