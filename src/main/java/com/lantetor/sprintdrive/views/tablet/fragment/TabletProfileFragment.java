/*
 * Shows the driver's profile and, when one exists, the checked-out vehicle, all read from the
 * AppData singleton when the view is created. Text views get the app font through FontUtils, and
 * the driver photo is loaded from a local file with Picasso. Nothing is refreshed afterwards:
 * onResume only sets the action bar title again, so later changes to AppData appear only after the
 * view is rebuilt.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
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

public class TabletProfileFragment extends BaseFragment {
   public static final String TAG = TabletProfileFragment.class.getSimpleName();

   @Override
   public void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
   }

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.fragment_tablet_profile, null);

      AppData appData = AppData.getInstance();

      TextView tvDriverName=(TextView)v.findViewById(R.id.tvDriverName);
      // The full name is the first and last names joined by one space.
      tvDriverName.setText(appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name);

      TextView tvDriverIdLabel=(TextView)v.findViewById(R.id.tvDriverIdLabel);
      TextView tvDriverId=(TextView)v.findViewById(R.id.tvDriverId);
      // driver_id is unboxed with longValue and printed in decimal, so a value of 1042 is shown as
      // "1042".
      tvDriverId.setText(Long.toString(appData.getUserData().driver_id.longValue()));

      TextView tvDriverPhoneLabel=(TextView)v.findViewById(R.id.tvDriverPhoneLabel);
      TextView tvDriverPhone=(TextView)v.findViewById(R.id.tvDriverPhone);
      // The phone field always shows the default string; no phone value is read.
      tvDriverPhone.setText(getString(R.string.default_string));

      TextView tvDriverAddressLabel=(TextView)v.findViewById(R.id.tvDriverAddressLabel);
      TextView tvDriverAddress=(TextView)v.findViewById(R.id.tvDriverAddress);
      // Formatted from the profile's location_info, with the default string passed to the helper
      // as its fallback.
      tvDriverAddress.setText(AddressDataUtil.getFormattedAddress(appData.getDriver_profile().location_info, getString(R.string.default_string)));

      String driver_photo = appData.getDriverPhotoPath();
      // Without a stored path, the image view keeps the image set in its layout.
      if (driver_photo != null) {
         ImageView ivDriverPicture = (ImageView)v.findViewById(R.id.ivDriverPicture);
         Log.d(TAG, "driver_photo=" + driver_photo);
         // getDimension returns pixels as a float, and the cast truncates it, so 96.6 becomes 96.
         int ivSize = (int) getResources().getDimension(R.dimen.name_profile_user_photo_size);
         // Both caches are bypassed, so a photo replaced at the same path is read fresh. The image
         // is scaled to an ivSize square and cropped from the center, and the user icon is shown
         // if loading fails.
         Picasso.with(getActivity())
            .load(Uri.fromFile(new File(driver_photo)))
            .memoryPolicy(MemoryPolicy.NO_CACHE)
            .networkPolicy(NetworkPolicy.NO_CACHE)
            .resize(ivSize, ivSize).centerCrop()
            .error(R.drawable.user_48_c2c2c2)
            .into(ivDriverPicture);
      }

      VehicleProfileModel vehicle_profile = appData.getVehicle_profile();

      TextView tvVehicleName=(TextView)v.findViewById(R.id.tvVehicleName);
      TextView tvVehicleIdLabel=(TextView)v.findViewById(R.id.tvVehicleIdLabel);
      TextView tvVehicleId=(TextView)v.findViewById(R.id.tvVehicleId);
      TextView tvVehicleTypeLabel=(TextView)v.findViewById(R.id.tvVehicleTypeLabel);
      TextView tvVehicleType=(TextView)v.findViewById(R.id.tvVehicleType);
      TextView tvVehicleOperatingLocationLabel=(TextView)v.findViewById(R.id.tvVehicleOperatingLocationLabel);
      TextView tvVehicleOperatingLocation=(TextView)v.findViewById(R.id.tvVehicleOperatingLocation);

      // Without a vehicle profile (no van checked out) the vehicle block is hidden.
      if (vehicle_profile != null) {
         tvVehicleName.setText(vehicle_profile.description);
         tvVehicleId.setText(vehicle_profile.vehicle_id);
         tvVehicleType.setText(vehicle_profile.vehicle_type);
         tvVehicleOperatingLocation.setText(vehicle_profile.location);
      } else {
         v.findViewById(R.id.llProfileVehicle).setVisibility(View.GONE);
      }

      FontUtils.setTypeFaceForViews(new TextView[]{tvDriverName, tvDriverIdLabel, tvDriverId,
            tvDriverPhoneLabel, tvDriverPhone, tvDriverAddressLabel, tvDriverAddress,
            tvVehicleName, tvVehicleIdLabel, tvVehicleId, tvVehicleTypeLabel, tvVehicleType,
            tvVehicleOperatingLocationLabel, tvVehicleOperatingLocation},
         new TextView[]{},
         new TextView[]{});

      return v;
   }

   @Override
   public void onResume() {
      super.onResume();
      ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
      // The title is set on every resume, because other screens change the shared action bar.
      actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_profile)));
   }
}
