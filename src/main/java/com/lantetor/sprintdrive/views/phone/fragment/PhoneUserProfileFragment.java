/*
 * Shows a read-only profile screen for the current driver, filled once from the shared AppData
 * singleton when the view is built. onCreate fetches the singleton, and onCreateView reads the
 * driver's name, id, address and an optional local photo path from it. The driver profile and user
 * data are dereferenced directly, so AppData must already hold them before the view is created.
 * onResume turns the action bar drawer indicator off while the screen is visible, and onStop turns
 * it back on.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneUserProfileFragment extends BaseFragment {
    public static final String TAG = PhoneUserProfileFragment.class.getSimpleName();

    private AppData appData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a field so onCreateView can read fonts and driver data; the fragment lifecycle
        // runs onCreate before onCreateView.
        appData = AppData.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout params are not resolved against the
        // container; the returned view is attached by the fragment system.
        View v = inflater.inflate(R.layout.fragment_phone_user_profile, null);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setTypeface(appData.getFontData().bold);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is delegated to the host activity, so its back handling decides which
                // screen reappears.
                getActivity().onBackPressed();
            }
        });

        TextView tvDriverName = (TextView) v.findViewById(R.id.tvDriverName);
        tvDriverName.setTypeface(appData.getFontData().regular);
        // First and last name are joined with one space, e.g. "Ann" and "Lee" give "Ann Lee".
        tvDriverName.setText(appData.getDriver_profile().driver_info.first_name + " " + appData.getDriver_profile().driver_info.last_name);

        TextView tvDriverIdLabel = (TextView) v.findViewById(R.id.tvDriverIdLabel);
        tvDriverIdLabel.setTypeface(appData.getFontData().regular);
        TextView tvDriverId = (TextView) v.findViewById(R.id.tvDriverId);
        tvDriverId.setTypeface(appData.getFontData().regular);
        tvDriverId.setText(Long.toString(appData.getUserData().driver_id));

        TextView tvDriverPhoneLabel = (TextView) v.findViewById(R.id.tvDriverPhoneLabel);
        tvDriverPhoneLabel.setTypeface(appData.getFontData().regular);
        TextView tvDriverPhone = (TextView) v.findViewById(R.id.tvDriverPhone);
        tvDriverPhone.setTypeface(appData.getFontData().regular);
        // The phone field always shows the default placeholder string; no phone value is read from
        // AppData.
        tvDriverPhone.setText(getString(R.string.default_string));

        TextView tvDriverAddressLabel = (TextView) v.findViewById(R.id.tvDriverAddressLabel);
        tvDriverAddressLabel.setTypeface(appData.getFontData().regular);
        TextView tvDriverAddress = (TextView) v.findViewById(R.id.tvDriverAddress);
        tvDriverAddress.setTypeface(appData.getFontData().regular);
        // The same default string used for the phone is handed to AddressDataUtil along with the
        // profile's location info.
        tvDriverAddress.setText(AddressDataUtil.getFormattedAddress(appData
                .getDriver_profile().location_info, getString(R.string.default_string)));

        String driver_photo = appData.getDriverPhotoPath();
        // With no stored photo path, the image view keeps whatever the layout gives it.
        if (driver_photo != null) {
            ImageView ivDriverPicture = (ImageView) v.findViewById(R.id.ivDriverPicture);
            Log.d(TAG, "driver_photo=" + driver_photo);
            // getDimension returns pixels as a float; truncating to int gives one side of the
            // square target used for both width and height below.
            int ivSize = (int) getResources().getDimension(R.dimen.name_profile_user_photo_size);
            // Memory and network caching are both off, so the file at this path is reread on every
            // load. It is resized to the square size and center-cropped, and the error drawable is
            // shown if it cannot be loaded.
            Picasso.with(getActivity())
                    .load(Uri.fromFile(new File(driver_photo)))
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(ivSize, ivSize)
                    .centerCrop()
                    .error(R.drawable.user_48_c2c2c2)
                    .into(ivDriverPicture);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the re-enable in onStop; if either side changes, the indicator stays in the
        // wrong state on other screens.
        setActionBarDrawerToggleIndicatorEnabled(false);
        // The cast requires the host to be a BaseSprintDriveActivity; any other host throws
        // ClassCastException here.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_user_profile)));
    }

    @Override
    public void onStop() {
        // Restores the indicator that onResume disabled.
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }
}
