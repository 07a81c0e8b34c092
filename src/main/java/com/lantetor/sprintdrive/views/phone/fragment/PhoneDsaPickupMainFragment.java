/*
 * A chooser screen with two image buttons. One opens the express pickup flow and, based on
 * AppSettingsModel, picks either the built-in-scanner fragment or the external-scanner fragment,
 * with setSubmenu(true) called on both. The other opens the pickup scanner fragment. Each choice
 * pushes the new fragment into mainContent under this TAG, and onResume sets the action bar title.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.views.BaseFragment;

/**
 * Main fragment for DSA Pickup Scanning.
 * This fragment allows the DSA to select which type of scanner they wish to use for pick up of packages.
 */
public class PhoneDsaPickupMainFragment extends BaseFragment
{
    public final static String TAG = PhoneDsaPickupMainFragment.class.getSimpleName();

    //region Lifecycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_pickup, null);

        // This image starts the express pickup flow, and the ivDsa image below starts the pickup
        // scanner.
        ImageView ivLanteTor = (ImageView) v.findViewById(R.id.ivLanteTor);
        ivLanteTor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openDefaultExpressPickup();
            }
        });

        ImageView ivDsa = (ImageView) v.findViewById(R.id.ivDsa);
        ivDsa.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDsaPickupScannerFragment();
            }
        });

        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        // Unlike the other screens here, this one leaves the drawer toggle alone, and its onStop
        // only calls super.
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }
    // endregion

    //region UI logic
    private void openDefaultExpressPickup()
    {
        // The setting is read on each tap, so a change made between taps takes effect without
        // recreating this screen.
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        if(appSettings.shouldUseBuiltInScanner())
        {
            PhoneExpressPickupFragment fragment = new PhoneExpressPickupFragment();
            // setSubmenu(true) is set on the fragment before it is opened, in both branches.
            fragment.setSubmenu(true);
            BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
            activity.openFragment(fragment, R.id.mainContent, PhoneExpressPickupFragment.TAG, true, TAG);
        }
        else
        {
            PhoneExpressPickupExtScannerMainFragment fragment = new PhoneExpressPickupExtScannerMainFragment();
            fragment.setSubmenu(true);
            BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
            activity.openFragment(fragment, R.id.mainContent, PhoneExpressPickupExtScannerMainFragment.TAG, true, TAG);
        }
    }


    private void openDsaPickupScannerFragment()
    {
        // This method checks isAdded before touching the activity, which openDefaultExpressPickup
        // does not.
        if(!isAdded())
        {
            return;
        }

        PhoneDsaPickupScannerFragment fragment = new PhoneDsaPickupScannerFragment();

        BaseSprintDriveActivity activity = (BaseSprintDriveActivity) getActivity();
        activity.openFragment(fragment, R.id.mainContent, PhoneDsaPickupScannerFragment.TAG, true, TAG);
    }
    // endregion
}
