/*
 * Drives the phone home screen: a clock in/out tile, a vehicle tile and tiles that switch the
 * activity's tabs. Clocked-in state, vehicle id and checklist state are read from the AppData
 * singleton. renderUI redraws both tiles from that state on each resume and after each successful
 * clock-in or clock-out. The clock tile sends the device location, or the HQ location when none is
 * known, to the clockIn or clockOut API. Those callbacks flip the clocked-in flag in AppData on
 * success and then re-render. The vehicle tile opens either the vehicle input screen or the
 * checklist screen, depending on that same state.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDashboardFragment extends BaseFragment {

    public static final String TAG = PhoneDashboardFragment.class.getSimpleName();

    /**
     * Cached in onCreate, so onCreateView can read fonts from it and the listeners and callbacks
     * can read and update shared state.
     */
    private AppData appData;
    private SprintDriveAPIWrapper api;

    private TextView tvDashboardClock;
    private TextView tvDashboardVehicle;

    private LinearLayout llDashboardExpressPickupPanel;
    private LinearLayout llDashboardAssociatePackagesPanel;
    private LinearLayout llDashboardSprintsPanel;

    private ImageView ivDashboardVehicle;

    private RelativeLayout rlDashboardClock;
    private RelativeLayout rlDashboardVehicle;

    public PhoneDashboardFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appData = AppData.getInstance();
        this.api = SprintDriveAPIWrapper.getInstance(this.getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dashboard, null);

        tvDashboardClock = (TextView)v.findViewById(R.id.tvDashboardClock);
        tvDashboardClock.setTypeface(appData.getFontData().regular);

        tvDashboardVehicle = (TextView)v.findViewById(R.id.tvDashboardVehicle);
        tvDashboardVehicle.setTypeface(appData.getFontData().regular);

        llDashboardExpressPickupPanel = (LinearLayout)v.findViewById(R.id.llDashboardExpressPickupPanel);
        llDashboardAssociatePackagesPanel = (LinearLayout)v.findViewById(R.id.llDashboardAssociatePackagesPanel);
        llDashboardSprintsPanel = (LinearLayout)v.findViewById(R.id.llDashboardSprintsPanel);

        ivDashboardVehicle = (ImageView)v.findViewById(R.id.ivDashboardVehicle);

        TextView tvDashboardExpressPickup = (TextView)v.findViewById(R.id.tvDashboardExpressPickup);
        TextView tvDashboardSprints = (TextView)v.findViewById(R.id.tvDashboardSprints);
        TextView tvDashboardAssociatePackages = (TextView)v.findViewById(R.id.tvDashboardAssociatePackages);

        // Only the first array is filled, holding the three tile labels; the other two are passed
        // empty.
        FontUtils.setTypeFaceForViews(
                new TextView[]{tvDashboardAssociatePackages, tvDashboardSprints, tvDashboardExpressPickup},
                new TextView[] { }, new TextView[] { });

        rlDashboardClock = (RelativeLayout)v.findViewById(R.id.rlDashboardClock);
        rlDashboardClock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefers the device's current location and falls back to the HQ location. If both
                // are null, the tap does nothing, with no progress and no message.
                Location currentLocation = appData.getCurrentLocation();
                if(currentLocation == null) {
                    currentLocation = appData.getHqLocation();
                }
                if(currentLocation == null) {
                    return;
                }
                // The tile toggles the clock state: a clocked-in user sends clock-out, anyone else
                // sends clock-in. Each request carries the chosen latitude and longitude and its
                // own callback.
                if(appData.is_clocked_in()) {
                    showProgress(getString(R.string.label_loader_clock_out));
                    Log.d(TAG, "Clock out");
                    api.clockOut(currentLocation.getLatitude(), currentLocation.getLongitude(), clockOutCb);
                } else {
                    showProgress(getString(R.string.label_loader_clock_in));
                    Log.d(TAG, "Clock In");
                    api.clockIn(currentLocation.getLatitude(), currentLocation.getLongitude(), clockInCallback);
                }
            }
        });

        rlDashboardVehicle = (RelativeLayout)v.findViewById(R.id.rlDashboardVehicle);
        rlDashboardVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works only while clocked in. With no vehicle id, or with the checklist done, it
                // opens vehicle input. Only a vehicle that has an id but no finished checklist
                // opens the checklist, for example vehicle id 7 with the checklist not done.
                // Either screen opens in mainContent with this fragment's TAG.
                if(appData.is_clocked_in()) {
                    if(appData.getVehicle_id() == null
                            || appData.isVehicleChecklistDone()) {
                        PhoneVehicleInputFragment phoneVehicleInputFragment = new PhoneVehicleInputFragment();
                        ((BaseSprintDriveActivity) getActivity()).openFragment(phoneVehicleInputFragment,
                                R.id.mainContent, PhoneVehicleInputFragment.TAG, true, TAG);
                    } else {
                        PhoneVehicleChecklistFragment phoneVehicleChecklistFragment = new PhoneVehicleChecklistFragment();
                        ((BaseSprintDriveActivity) getActivity()).openFragment(phoneVehicleChecklistFragment,
                                R.id.mainContent, PhoneVehicleChecklistFragment.TAG, true, TAG);
                    }
                } else {
                    showError(getString(R.string.error_message_not_clocked_in));
                }
            }
        });

        // Each tile casts the activity to ITabbedPhoneView, so the host activity must implement it
        // or the tap throws ClassCastException.
        v.findViewById(R.id.rlDashboardExpressPickup)
                .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.EXPRESS_PICKUP);
            }
        });

        v.findViewById(R.id.rlDashboardSprints)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.SPRINT_LIST);
                    }
                });

        v.findViewById(R.id.rlDashboardAssociatePackages)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.ASSOCIATE_PACKAGES);
                    }
                });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The finishing-sprint flag is cleared each time the dashboard becomes visible, before the
        // title and tiles are redrawn.
        AppData.getInstance().setFinishingSprint(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_dashboard)));
        renderUI();
    }

    private Callback<SprintDriveAPIBaseResponse> clockInCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call,
                               Response<SprintDriveAPIBaseResponse> response) {
            if(!isAdded()) {
                return;
            }
            // Clock-in responses that arrive while paused still update AppData, but show no error
            // (hideProgress is dropped unless the activity is resumed). The clock-out callback has
            // no such check.
            hideProgress();
            SprintDriveAPIBaseResponse body = response.body();
            if(body != null) {
                // On success only the local flag is set to true, and renderUI redraws the tiles so
                // the button now reads as clock out.
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    appData.setIs_clocked_in(true);
                    renderUI();
                } else if(!isPaused) {
                    showError(body.error_message);
                }
            } else if(!isPaused) {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if(!isAdded()) {
                return;
            }
            // While paused, a failed clock-in returns before hideProgress and shows nothing.
            if(isPaused) {
                return;
            }
            hideProgress();
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Mirrors the clock-in callback, but sets the flag to false on success and shows errors
     * whether or not the fragment is paused.
     */
    private Callback<SprintDriveAPIBaseResponse> clockOutCb = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call,
                               Response<SprintDriveAPIBaseResponse> response) {
            if(!isAdded()) {
                return;
            }
            hideProgress();
            SprintDriveAPIBaseResponse body = response.body();
            if(body != null) {
                if(body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    appData.setIs_clocked_in(false);
                    renderUI();
                } else {
                    showError(body.error_message);
                }
            } else {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if(!isAdded()) {
                return;
            }
            hideProgress();
            // An UnknownHostException, raised when the host name cannot be resolved, gets the
            // connection message; any other failure gets the default message.
            if(t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Posts the shared runnable to the UI thread so it works from any caller thread; the isAdded
     * check avoids a null getActivity after detach.
     */
    private void renderUI() {
        if(!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(renderUIRunnable);
    }

    /**
     * A single runnable is reused by every renderUI call. It maps the clocked-in state to the
     * clock tile's label and background and shows the sprints panel only while clocked in.
     */
    private Runnable renderUIRunnable = new Runnable() {
        @Override
        public void run() {
            if (appData.is_clocked_in()) {
                tvDashboardClock.setText(getString(R.string.label_dashboard_clock_out));
                rlDashboardClock.setBackgroundResource(R.drawable.circle_primary_dark);
                llDashboardSprintsPanel.setVisibility(View.VISIBLE);
            } else {
                tvDashboardClock.setText(getString(R.string.label_dashboard_clock_in));
                rlDashboardClock.setBackgroundResource(R.drawable.circle_complement_1);
                llDashboardSprintsPanel.setVisibility(View.GONE);
            }
            // Three vehicle states: an id with the checklist done shows the truck and the check-in
            // label; an id without it shows the checklist icon and label; no id shows the truck
            // and the check-out label.
            if(appData.getVehicle_id() != null) {
                if(appData.isVehicleChecklistDone()) {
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
            // The associate-packages panel is hidden in every state, whatever the clock or vehicle
            // state.
            llDashboardAssociatePackagesPanel.setVisibility(View.GONE);
        }
    };

}
