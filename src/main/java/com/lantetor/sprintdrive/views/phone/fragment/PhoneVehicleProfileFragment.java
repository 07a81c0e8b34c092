/*
 * Shows the profile that AppData holds for the checked-out vehicle. The profile is read once when
 * the view is built, and its description, id, type and location are written into text views. Later
 * changes to AppData show only when the view is rebuilt. The Back button and the system Back both
 * go through the host's onBackPressed. While the screen is resumed the drawer toggle indicator is
 * off and the title is set; onStop turns the indicator back on.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.VehicleProfileModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

/**
 * Read-only profile of the checked-out vehicle from AppData: name, id, type and operating
 * location. PhoneProfileFragment opens it only while a vehicle profile is held.
 */
public class PhoneVehicleProfileFragment extends BaseFragment {
    public static final String TAG = PhoneVehicleProfileFragment.class.getSimpleName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_vehicle_profile, null);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In PhoneGuidedUIVehicleProfileActivity, an empty fragment stack makes this start
                // the main activity.
                getActivity().onBackPressed();
            }
        });

        // Precondition: a profile must be held, because its fields are read at once with no null
        // check.
        VehicleProfileModel vehicle_profile = AppData.getInstance().getVehicle_profile();

        TextView tvVehicleName = (TextView) v.findViewById(R.id.tvVehicleName);
        tvVehicleName.setText(vehicle_profile.description);

        TextView tvVehicleIdLabel = (TextView) v.findViewById(R.id.tvVehicleIdLabel);
        TextView tvVehicleId = (TextView) v.findViewById(R.id.tvVehicleId);
        tvVehicleId.setText(vehicle_profile.vehicle_id);

        TextView tvVehicleTypeLabel = (TextView) v.findViewById(R.id.tvVehicleTypeLabel);
        TextView tvVehicleType = (TextView) v.findViewById(R.id.tvVehicleType);
        tvVehicleType.setText(vehicle_profile.vehicle_type);

        TextView tvVehicleOperatingLocationLabel = (TextView) v.findViewById(R.id.tvVehicleOperatingLocationLabel);
        TextView tvVehicleOperatingLocation = (TextView) v.findViewById(R.id.tvVehicleOperatingLocation);
        tvVehicleOperatingLocation.setText(vehicle_profile.location);

        // Labels are passed along with the values so every text view on the screen gets the custom
        // font.
        FontUtils.setTypeFaceForViews(new TextView[]{tvVehicleName, tvVehicleIdLabel, tvVehicleId,
                        tvVehicleTypeLabel, tvVehicleType, tvVehicleOperatingLocationLabel,
                        tvVehicleOperatingLocation},
                new TextView[]{btnBack},
                new TextView[]{});
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This pairs with onStop, which turns the indicator back on when the screen leaves.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_vehicle_profile)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }
}
