package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIUserProfileActivity;
import com.lantetor.sprintdrive.views.phone.activity.PhoneGuidedUIVehicleProfileActivity;

/**
 * profile panel for phone guided ui
 */
public class PhoneGuidedUIProfileFragment extends BaseFragment {

    public static final String TAG = PhoneGuidedUIProfileFragment.class.getSimpleName();
    /**
     * Kept as a field because renderPanelsRunnable changes its visibility on every resume, after
     * onCreateView has returned.
     */
    private View llProfileVehicle;

    public PhoneGuidedUIProfileFragment() {

    }

    /**
     * create view, init ui
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // layout
        View v = inflater.inflate(R.layout.fragment_phone_profile, null);

        // profile panel vehicle
        this.llProfileVehicle = v.findViewById(R.id.llProfileVehicle);

        // profile user title
        final TextView tvProfileUser = (TextView) v.findViewById(R.id.tvProfileUser);
        // The title text and the whole rlProfileUser box both open the user profile, so either one
        // works as a tap target.
        tvProfileUser.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserProfile();
                }
            });

        // profile vehicle title
        final TextView tvProfileVehicle = (TextView) v.findViewById(R.id.tvProfileVehicle);
        tvProfileVehicle.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVehicleProfile();
                }
            });

        // list of ui to set typeface
        FontUtils.setTypeFaceForViews(
            new TextView[] {
                tvProfileUser,
                tvProfileVehicle
            },
            new TextView[] {

            },
            new TextView[] {

            });

        // profile user box
        v.findViewById(R.id.rlProfileUser).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserProfile();
                }
            });

        // profile vehicle box
        v.findViewById(R.id.rlProfileVehicle).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showVehicleProfile();
                }
            });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // render profile panels
        renderPanels();
    }

    /**
     * update profile panels
     */
    private void renderPanels() {
        // Skip when detached, because getActivity() would return null and the runOnUiThread call
        // would throw.
        if (!isAdded()) {
            return;
        }

        // update panels on ui thread
        getActivity().runOnUiThread(this.renderPanelsRunnable);
    }

    /**
     * runnable: update profile panels UI
     */
    private Runnable renderPanelsRunnable = new Runnable() {
        @Override
        public void run() {

            // app data
            AppData appData = AppData.getInstance();

            // vehicle profile panel: display only if vehicle profile loaded
            if (appData.getVehicle_profile() != null) {
                // This is checked again on every resume, so a vehicle profile loaded while this
                // screen was in the background shows the panel on return.
                llProfileVehicle.setVisibility(View.VISIBLE);
            }
            else {
                llProfileVehicle.setVisibility(View.GONE);
            }
        }
    };

    /**
     * launch phone guided ui activity for user profile
     */
    private void showUserProfile() {
        // create intent for user profile
        Intent intent = new Intent(getContext(), PhoneGuidedUIUserProfileActivity.class);
        // The hosting activity is finished after the new one starts, so it is not left on the back
        // stack under the user profile.
        startActivity(intent);

        // close current activity
        getActivity().finish();
    }

    /**
     * launch phone guided ui activity for vehicle profile
     */
    private void showVehicleProfile() {
        // app data
        AppData appData = AppData.getInstance();

        // open vehicle profile if loaded
        if (appData.getVehicle_profile() != null) {

            // create intent for vehicle profile
            Intent intent = new Intent(getContext(), PhoneGuidedUIVehicleProfileActivity.class);
            // The profile is checked again at tap time rather than relying on the last render,
            // since it may have changed since onResume.
            startActivity(intent);

            // close current activity
            getActivity().finish();
        }

        //  vehicle profile not loaded
        else {
            // With no profile, only a toast is shown and the current activity is not finished.
            showToast(getString(R.string.error_message_checkout_vehicle));
        }

    }
}
