/*
 * Fills a profile screen from the AppData singleton with the driver's name, id, formatted address
 * and photo. Vehicle details are added only when a vehicle profile exists. All data is read once
 * in onCreateView, so the views change only when the view is recreated. The phone field always
 * shows the default string. The photo is loaded by Picasso from a local file with both caches
 * bypassed.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.VehicleProfileModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TabletGuidedUIProfileFragment extends BaseFragment {
    public static final String TAG = TabletGuidedUIProfileFragment.class.getSimpleName();

    /**
     * Kept as a field, but only its visibility is ever changed, depending on whether a vehicle
     * profile exists.
     */
    private View llProfileVehicle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_profile, null);

        llProfileVehicle = v.findViewById(R.id.llProfileVehicle);

        AppData appData = AppData.getInstance();

        TextView tvDriverName, tvDriverIdLabel, tvDriverId, tvDriverPhoneLabel, tvDriverPhone, tvDriverAddressLabel, tvDriverAddress,
                tvVehicleName, tvVehicleIdLabel, tvVehicleId, tvVehicleTypeLabel, tvVehicleType, tvVehicleOperatingLocationLabel, tvVehicleOperatingLocation;

        // driver

        tvDriverName = (TextView) v.findViewById(R.id.tvDriverName);
        // First and last name are joined with a single space; a null part would appear as "null"
        // through Java string concatenation.
        tvDriverName.setText(appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name);

        tvDriverIdLabel = (TextView) v.findViewById(R.id.tvDriverIdLabel);
        tvDriverId = (TextView) v.findViewById(R.id.tvDriverId);
        tvDriverId.setText(Long.toString(appData.getUserData().driver_id));

        tvDriverPhoneLabel = (TextView) v.findViewById(R.id.tvDriverPhoneLabel);
        tvDriverPhone = (TextView) v.findViewById(R.id.tvDriverPhone);
        // The phone is never filled from profile data; the placeholder string is always shown.
        tvDriverPhone.setText(getString(R.string.default_string));

        tvDriverAddressLabel = (TextView) v.findViewById(R.id.tvDriverAddressLabel);
        tvDriverAddress = (TextView) v.findViewById(R.id.tvDriverAddress);
        // The same placeholder string is passed to AddressDataUtil as its fallback value.
        tvDriverAddress.setText(AddressDataUtil.getFormattedAddress(appData.getDriver_profile().location_info, getString(R.string.default_string)));

        // Load driver's photo

        String driver_photo = appData.getDriverPhotoPath();

        // With no stored path the image view is left as the layout defines it, and Picasso is not
        // called.
        if (driver_photo != null) {
            ImageView ivDriverPicture = (ImageView) v.findViewById(R.id.ivDriverPicture);

            Log.d(TAG, "driver_photo=" + driver_photo);

            // getDimension returns pixels as a float, which is truncated to int here and used for
            // both sides of the square resize.
            int ivSize = (int) getResources().getDimension(R.dimen.name_profile_user_photo_size);

            // NO_CACHE on both the memory and network policies makes Picasso read the file again
            // on every load, so a new photo saved at the same path is shown. If loading fails, the
            // user_48_c2c2c2 drawable is shown instead.
            Picasso.with(getActivity())
                    .load(Uri.fromFile(new File(driver_photo)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(ivSize, ivSize)
                    .centerCrop()
                    .error(R.drawable.user_48_c2c2c2)
                    .into(ivDriverPicture);
        }

        // vehicle

        tvVehicleName = (TextView) v.findViewById(R.id.tvVehicleName);

        tvVehicleIdLabel = (TextView) v.findViewById(R.id.tvVehicleIdLabel);
        tvVehicleId = (TextView) v.findViewById(R.id.tvVehicleId);

        tvVehicleTypeLabel = (TextView) v.findViewById(R.id.tvVehicleTypeLabel);
        tvVehicleType = (TextView) v.findViewById(R.id.tvVehicleType);

        tvVehicleOperatingLocationLabel = (TextView) v.findViewById(R.id.tvVehicleOperatingLocationLabel);
        tvVehicleOperatingLocation = (TextView) v.findViewById(R.id.tvVehicleOperatingLocation);

        // A null vehicle profile hides the whole vehicle block with GONE, which also frees its
        // layout space.
        VehicleProfileModel vehicle_profile = appData.getVehicle_profile();

        if (vehicle_profile != null) {
            llProfileVehicle.setVisibility(View.VISIBLE);

            tvVehicleName.setText(vehicle_profile.description);
            tvVehicleId.setText(vehicle_profile.vehicle_id);
            tvVehicleType.setText(vehicle_profile.vehicle_type);
            tvVehicleOperatingLocation.setText(vehicle_profile.location);
        } else {
            llProfileVehicle.setVisibility(View.GONE);
        }

        // All fourteen text views go in the first array, and the other two arrays are left empty.
        FontUtils.setTypeFaceForViews(new TextView[]{tvDriverName,
                        tvDriverIdLabel,
                        tvDriverId,
                        tvDriverPhoneLabel,
                        tvDriverPhone,
                        tvDriverAddressLabel,
                        tvDriverAddress,
                        tvVehicleName,
                        tvVehicleIdLabel,
                        tvVehicleId,
                        tvVehicleTypeLabel,
                        tvVehicleType,
                        tvVehicleOperatingLocationLabel,
                        tvVehicleOperatingLocation},
                new TextView[]{},
                new TextView[]{});

        return v;
    }
}
