/*
 * Clocks the driver out from the tablet. Tapping any grid item shows a loader and sends the
 * clock-out request with the current location, or with the HQ location when no current location is
 * known. The shared callback records a successful clock-out in AppData even if the fragment is
 * paused or detached. Only while the fragment is still active does it hide the loader, then go
 * back on success or show the server's error or a default message.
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
import com.lantetor.sprintdrive.views.tablet.fragment.adapters.TabletClockOutFragmentAdapter;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletClockOutFragment extends BaseFragment {

    public static final String TAG = TabletClockOutFragment.class.getSimpleName();

    /**
     * Created once in onCreate and reattached whenever the view is rebuilt.
     */
    private TabletClockOutFragmentAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new TabletClockOutFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_clock_out, null);

        GridView gridView = v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every item sends the same request; position and id are not used.
                AppData appData = AppData.getInstance();

                showProgress(getString(R.string.label_loader_clock_out));

                Log.d(TAG, "Clock Out");

                Location currentLocation = appData.getCurrentLocation();
                // Without a current location fix, the HQ location supplies the coordinates sent to
                // the server.
                if (currentLocation == null) {
                    currentLocation = appData.getHqLocation();
                }

                // A new wrapper is built per tap, so each tap sends its own request.
                SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
                api.clockOut(currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        clockOutCallback);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        setActionBarDrawerToggleIndicatorEnabled(false);

        // Show the title bar
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_dashboard_title_clock_out)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    // ------------------------------------------------------------------------------------------//
    // PRIVATE MEMBERS

    private Callback<SprintDriveAPIBaseResponse> clockOutCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse>
                response) {
            // Responses arriving while paused or detached only record a successful clock out, so
            // no view or dialog is touched without a host activity.
            SprintDriveAPIBaseResponse earlyBody = response.body();
            // The result is compared ignoring case. A null body or any other result leaves the
            // clocked-in state unchanged.
            if(earlyBody != null && ResultType.SUCCESS.getValue().equalsIgnoreCase(earlyBody.result)) {
                AppData.getInstance().setIs_clocked_in(false);
            }

            // isPaused comes from BaseFragment; once it is set, the callback stops before any UI
            // work.
            if(isPaused) return;

            if(!isAdded()) {
                return;
            }

            // The loader is hidden before any outcome is shown, so it does not stay over the error
            // or the previous screen.
            hideProgress();

            SprintDriveAPIBaseResponse body = response.body();

            if(body != null) {
                AppData appData = AppData.getInstance();

                // Check for success
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // Set the clocked_in status
                    appData.setIs_clocked_in(false);

                    // Going back is the only way this screen closes itself, and it happens only
                    // after a successful clock-out.
                    getActivity().onBackPressed();
                }
                else {
                    // The server's own error text is shown as received.
                    showError(body.error_message);
                }
            }
            else {
                // Retrofit gives a null body for non-success HTTP statuses, and that case gets the
                // default error.
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if(isPaused) return;

            if(!isAdded()) {
                return;
            }

            hideProgress();

            // An unresolvable host, such as when there is no network, gets the connection message;
            // any other failure gets the default message.
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            }
            else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

}
