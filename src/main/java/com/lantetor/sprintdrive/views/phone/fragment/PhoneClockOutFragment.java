/*
 * Offers four break or shift-end panels, each of which sends the same clock-out request with the
 * current location, or the HQ location when no current fix is stored. The end-of-shift panel is
 * shown only when AppData holds no vehicle id. On a successful reply, the shared AppData is marked
 * as not clocked in, and the screen closes via back navigation if still attached and not paused.
 * Otherwise an error is shown. The drawer toggle indicator is disabled in onResume and re-enabled
 * in onStop.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneClockOutFragment extends BaseFragment {
    public static final String TAG = PhoneClockOutFragment.class.getSimpleName();

    private AppData appData;
    private SprintDriveAPIWrapper api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppData is a shared singleton, so the clocked-in flag set here is seen by the rest of
        // the app.
        appData = AppData.getInstance();
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    /**
     * The panels are fields so that renderView can change the end-of-shift panel's visibility
     * after inflation.
     */
    private RelativeLayout rlClockOutCoffeeBreakPanel;
    private RelativeLayout rlClockOutLunchBreakPanel;
    private RelativeLayout rlClockOutEndOfShiftPanel;
    private RelativeLayout rlClockOutOtherPanel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_clock_out, null);

        TextView tvClockOutCoffeeItemLabel = v.findViewById(R.id.tvClockOutCoffeeItemLabel);
        // Each label gets the regular typeface held in AppData's font data.
        tvClockOutCoffeeItemLabel.setTypeface(appData.getFontData().regular);

        TextView tvClockOutLunchBreakItemLabel = v.findViewById(R.id.tvClockOutLunchBreakItemLabel);
        tvClockOutLunchBreakItemLabel.setTypeface(appData.getFontData().regular);

        TextView tvClockOutEndOfShiftItemLabel = v.findViewById(R.id.tvClockOutEndOfShiftItemLabel);
        tvClockOutEndOfShiftItemLabel.setTypeface(appData.getFontData().regular);

        TextView tvClockOutOtherItemLabel = v.findViewById(R.id.tvClockOutOtherItemLabel);
        tvClockOutOtherItemLabel.setTypeface(appData.getFontData().regular);

        rlClockOutCoffeeBreakPanel = v.findViewById(R.id.rlClockOutCoffeeBreakPanel);
        // All four panels call the same clockOut, so which panel was tapped is not sent to the
        // server.
        rlClockOutCoffeeBreakPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOut();
            }
        });

        rlClockOutLunchBreakPanel = v.findViewById(R.id.rlClockOutLunchBreakPanel);
        rlClockOutLunchBreakPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOut();
            }
        });

        rlClockOutEndOfShiftPanel = v.findViewById(R.id.rlClockOutEndOfShiftPanel);
        rlClockOutEndOfShiftPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOut();
            }
        });

        rlClockOutOtherPanel = v.findViewById(R.id.rlClockOutOtherPanel);
        rlClockOutOtherPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clockOut();
            }
        });

        // Must run after the panels are looked up, because renderView dereferences
        // rlClockOutEndOfShiftPanel.
        renderView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onStop: the indicator stays off while this screen is visible and is restored
        // when it stops.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_dashboard_title_clock_out)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    private void renderView() {
        // With a vehicle id of 12 the end-of-shift panel is GONE; with a null id it is VISIBLE.
        if ( appData.getVehicle_id() != null ) {
            rlClockOutEndOfShiftPanel.setVisibility(View.GONE);
        }
        else {
            rlClockOutEndOfShiftPanel.setVisibility(View.VISIBLE);
        }
    }

    private void clockOut() {
        showProgress(getString(R.string.label_loader_clock_out));

        Log.d(TAG, "Clock Out");

        // The current location is preferred. When AppData has none, the HQ location supplies the
        // coordinates sent to the server.
        Location currentLocation = appData.getCurrentLocation();
        if ( currentLocation == null ) {
            currentLocation = appData.getHqLocation();
        }

        // The progress shown above is hidden only in clockOutCallback, and only when the fragment
        // is attached and not paused.
        api.clockOut(currentLocation.getLatitude(), currentLocation.getLongitude(), clockOutCallback);
    }

    private Callback<SprintDriveAPIBaseResponse> clockOutCallback = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            // Responses that arrive after detach or while paused only record a successful clock
            // out; progress, errors and the screen are left as they are.
            SprintDriveAPIBaseResponse data = response.body();
            if ( data != null && ResultType.SUCCESS.getValue().equalsIgnoreCase(data.result) ) {
                appData.setIs_clocked_in(false);
            }

            if ( !isAdded() ) return;

            // isPaused comes from BaseFragment and suppresses all UI work while the fragment is
            // paused.
            if ( isPaused ) return;

            hideProgress();

            if ( data != null ) {
                String result = data.result;

                if ( result.equalsIgnoreCase(ResultType.SUCCESS.getValue()) ) {
                    appData.setIs_clocked_in(false);
                    // Back navigation is used to leave this screen once clock-out succeeds.
                    getActivity().onBackPressed();
                }
                else {
                    showError(data.error_message);
                }
            }
            else {
                showError(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            // This branch checks only isPaused. When paused, the progress stays visible and no
            // error is shown.
            if ( isPaused ) return;

            hideProgress();

            // An UnknownHostException, raised when the host name cannot be resolved, gets the
            // connection message. Any other throwable gets the default error text.
            if ( t instanceof UnknownHostException ) {
                showError(getString(R.string.error_message_connection_default));
            }
            else {
                showError(getString(R.string.error_message_default));
            }
        }
    };
}
