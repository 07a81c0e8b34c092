/*
 * Drives a phone dashboard whose clock button, vehicle button and panels reflect the shared
 * AppData state: whether the user is clocked in, which vehicle is assigned, whether its checklist
 * is done, and the load list id. Each resume registers a local broadcast receiver and redraws, and
 * each pause unregisters it. Drawing runs through two runnables on the UI thread, and the main one
 * calls the vehicle-panel one when clocked in. The clock button either opens the clock-out screen
 * or calls api.clockIn, whose callback sets the clocked-in flag and redraws. The other buttons
 * start another guided activity and finish the host.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIClockOutActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIExpressPickupActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUISprintListActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIVehicleChecklistActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIVehicleInputActivity;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneGuidedUIDashboardFragment extends BaseFragment {
    public final static String TAG = PhoneGuidedUIDashboardFragment.class.getSimpleName();

    private ImageView ivDashboardVehicle;
    private RelativeLayout rlDashboardClock, rlDashboardVehicle;
    private LinearLayout llDashboardClockPanel, llDashboardVehiclePanel, llDashboardExpressPickupPanel,
            llDashboardSprintsPanel;
    private TextView tvDashboardClock, tvDashboardVehicle;

    private SprintDriveAPIWrapper api;
    private AppData appData;

    /**
     * Sets the clock button and which panels show. Example: clocked in with load list id 5 hides
     * express pickup and leaves the sprints panel to renderVehiclePanel. An id of 0 or null hides
     * sprints and shows express pickup. Clocked out hides all three panels.
     */
    private Runnable renderUIRunnable = new Runnable() {
        @Override
        public void run() {
            if (appData.is_clocked_in()) {
                tvDashboardClock.setText(getString(R.string.label_dashboard_clock_out));
                rlDashboardClock.setBackgroundResource(R.drawable.circle_primary_dark);

                // The id is a boxed number, so the null check must come before the > 0 comparison,
                // or unboxing would throw.
                if (appData.getVehicle_load_list_id() != null) {
                    if (appData.getVehicle_load_list_id() > 0) {
                        llDashboardExpressPickupPanel.setVisibility(View.GONE);
                    } else {
                        llDashboardSprintsPanel.setVisibility(View.GONE);
                        llDashboardExpressPickupPanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    llDashboardSprintsPanel.setVisibility(View.GONE);
                    llDashboardExpressPickupPanel.setVisibility(View.VISIBLE);
                }

                // This already runs on the UI thread, so runOnUiThread runs the vehicle runnable
                // at once. The sprints panel's final visibility is therefore decided there, after
                // the choices above.
                renderVehiclePanel();
            } else {
                llDashboardVehiclePanel.setVisibility(View.GONE);
                llDashboardExpressPickupPanel.setVisibility(View.GONE);
                llDashboardSprintsPanel.setVisibility(View.GONE);
                tvDashboardClock.setText(getString(R.string.label_dashboard_clock_in));
                rlDashboardClock.setBackgroundResource(R.drawable.circle_complement_1);
            }
        }
    };

    /**
     * Starts with the vehicle panel shown and sprints hidden, then picks one of three
     * vehicle-button states. No vehicle gives a truck with the check-out label. A vehicle with a
     * pending checklist gives the checklist icon. A vehicle with a done checklist gives a truck
     * with the check-in label.
     */
    private Runnable renderVehiclePanelRunnable = new Runnable() {
        @Override
        public void run() {
            llDashboardSprintsPanel.setVisibility(View.GONE);
            llDashboardVehiclePanel.setVisibility(View.VISIBLE);

            if (appData.getVehicle_id() != null) {
                if (appData.isVehicleChecklistDone()) {
                    // Only a vehicle with a done checklist and a positive load list id swaps the
                    // vehicle panel for sprints. Example: checklist done with load list id 0 keeps
                    // the vehicle panel with the check-in label.
                    if (appData.getVehicle_load_list_id() != null && appData.getVehicle_load_list_id() > 0) {
                        llDashboardSprintsPanel.setVisibility(View.VISIBLE);
                        llDashboardVehiclePanel.setVisibility(View.GONE);
                    }

                    rlDashboardVehicle.setBackgroundResource(R.drawable.circle_primary_dark);
                    ivDashboardVehicle.setImageResource(R.drawable.dashboard_truck);
                    tvDashboardVehicle.setText(getString(R.string.label_dashboard_check_in));
                } else {
                    rlDashboardVehicle.setBackgroundResource(R.drawable.circle_minor_1);
                    ivDashboardVehicle.setImageResource(R.drawable.dashboard_checklist);
                    tvDashboardVehicle.setText(getString(R.string.label_dashboard_checklist));
                }
            } else {
                rlDashboardVehicle.setBackgroundResource(R.drawable.circle_primary_dark);
                ivDashboardVehicle.setImageResource(R.drawable.dashboard_truck);
                tvDashboardVehicle.setText(getString(R.string.label_dashboard_check_out));
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both singletons are fetched once here; AppData is then read again on every render and
        // click, so changes made elsewhere show up on the next render.
        appData = AppData.getInstance();
        api = SprintDriveAPIWrapper.getInstance(getContext());

        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dashboard, null);

        tvDashboardClock = (TextView) v.findViewById(R.id.tvDashboardClock);
        tvDashboardVehicle = (TextView) v.findViewById(R.id.tvDashboardVehicle);

        llDashboardClockPanel = (LinearLayout) v.findViewById(R.id.llDashboardClockPanel);
        llDashboardVehiclePanel = (LinearLayout) v.findViewById(R.id.llDashboardVehiclePanel);
        llDashboardExpressPickupPanel = (LinearLayout) v.findViewById(R.id.llDashboardExpressPickupPanel);
        llDashboardSprintsPanel = (LinearLayout) v.findViewById(R.id.llDashboardSprintsPanel);

        ivDashboardVehicle = (ImageView) v.findViewById(R.id.ivDashboardVehicle);

        TextView tvDashboardExpressPickup = (TextView) v.findViewById(R.id.tvDashboardExpressPickup);
        TextView tvDashboardSprints = (TextView) v.findViewById(R.id.tvDashboardSprints);

        // All four labels go in the first group passed to FontUtils; the other two groups are
        // empty.
        FontUtils.setTypeFaceForViews(new TextView[]{tvDashboardClock, tvDashboardVehicle,
                        tvDashboardExpressPickup, tvDashboardSprints},
                new TextView[]{}, new TextView[]{});

        rlDashboardClock = (RelativeLayout) v.findViewById(R.id.rlDashboardClock);
        rlDashboardClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clocked-in taps leave the dashboard for the clock-out screen and finish the
                // host, so Back does not return here.
                if (appData.is_clocked_in()) {
                    Intent intent = new Intent(getActivity(), PhoneGuidedUIClockOutActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                } else {
                    // The progress indicator shown here is hidden by clockInCallback on success,
                    // error or failure, but only if the fragment is still resumed and added.
                    showProgress(getString(R.string.label_loader_clock_in));
                    Log.d(TAG, "Clock In");
                    Location currentLocation = appData.getCurrentLocation();

                    // Fall back to the HQ location when no current fix is available
                    if (currentLocation == null) {
                        currentLocation = appData.getHqLocation();
                    }

                    // The request is asynchronous; the outcome arrives in clockInCallback, not
                    // here.
                    api.clockIn(currentLocation.getLatitude(), currentLocation.getLongitude(), clockInCallback);
                }
            }
        });

        rlDashboardVehicle = (RelativeLayout) v.findViewById(R.id.rlDashboardVehicle);
        rlDashboardVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appData.is_clocked_in()) {
                    // An assigned vehicle with a pending checklist goes to the checklist. No
                    // vehicle, or a finished checklist, goes to vehicle input. These routes match
                    // the labels set in renderVehiclePanelRunnable.
                    if (appData.getVehicle_id() != null && !appData.isVehicleChecklistDone()) {
                        Intent intent = new Intent(getActivity(), PhoneGuidedUIVehicleChecklistActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        Intent intent = new Intent(getActivity(), PhoneGuidedUIVehicleInputActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                } else {
                    // When clocked out, the tap shows an error and navigates nowhere.
                    showError(getString(R.string.error_message_not_clocked_in));
                }
            }
        });

        // Express pickup and sprints navigate without checks; whether they can be reached depends
        // only on their panels' visibility from the render runnables.
        v.findViewById(R.id.rlDashboardExpressPickup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneGuidedUIExpressPickupActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        v.findViewById(R.id.rlDashboardSprints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhoneGuidedUISprintListActivity.class);
                startActivity(intent);
                getActivity().finish();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registering here and unregistering in onPause keeps the receiver active only while the
        // fragment is resumed. The renderUI call below catches up on changes made while paused.
        localBroadcastManager.registerReceiver(completeLoadListBr, new IntentFilter("1d07dcf2754b7ab308d8fbf40458d1f9"));

        renderUI();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
        // This must stay paired with the registration in onResume, so the receiver is never left
        // registered against a paused fragment.
        localBroadcastManager.unregisterReceiver(completeLoadListBr);
        super.onPause();
    }

    /**
     * Broadcasts and network callbacks can arrive after the fragment is detached, when
     * getActivity() would be null. The isAdded check drops those calls.
     */
    private void renderUI() {
        if (!isAdded()) {
            return;
        }

        Log.d(TAG, "renderUI");

        getActivity().runOnUiThread(renderUIRunnable);
    }

    /**
     * Has the same detach guard as renderUI; it is reached only from renderUIRunnable when clocked
     * in.
     */
    private void renderVehiclePanel() {
        if (!isAdded()) {
            return;
        }

        getActivity().runOnUiThread(renderVehiclePanelRunnable);
    }

    /**
     * The intent's contents are ignored; any broadcast matching the filter triggers a full redraw.
     */
    private BroadcastReceiver completeLoadListBr = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            renderUI();
        }
    };

    private Callback<SprintDriveAPIBaseResponse> clockInCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            // A response that arrives while paused or detached is dropped, and AppData is left
            // unchanged. Later renders then still read the earlier clocked-in state.
            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgress();

            SprintDriveAPIBaseResponse apiResponse = response.body();

            if (apiResponse != null) {
                // The result string is compared case-insensitively with the SUCCESS value. Only a
                // match sets the flag and redraws, which switches the clock button to clock-out
                // and reveals the clocked-in panels.
                if (apiResponse.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    appData.setIs_clocked_in(true);
                    renderUI();
                } else {
                    // Any other result shows the server's own error_message.
                    showError(apiResponse.error_message);
                }
            } else {
                // Retrofit gives a null body for non-2xx responses or an empty payload, so those
                // fall back to the generic error.
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if (isPaused) {
                return;
            }

            if (!isAdded()) {
                return;
            }

            hideProgress();

            // An unknown host usually means there is no network or DNS, so it gets the connection
            // message. Every other throwable gets the generic one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };
}
