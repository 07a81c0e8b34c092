/*
 * Shows the express pickup menu and routes each image tap to a new fragment opened in the
 * mainContent container through the host activity's openFragment. The three carrier taps share
 * openScanner, which sets the dispatch mode on the scanner fragment before opening it. The fourth
 * tap uses an app setting to choose between the built-in-scanner and external-scanner pickup
 * fragments, and marks whichever it opens as a submenu.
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
 * Express pickup menu. The three carrier images each open the scanner in their own dispatch mode.
 * The LanteTor image opens the regular express pickup flow.
 */
public class PhoneFedExPickupMainMenuFragment extends BaseFragment{

    public static final String TAG = PhoneFedExPickupMainMenuFragment.class.getSimpleName();

    public PhoneFedExPickupMainMenuFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_fedex_pickup_main_menu, null);

        // setup sprint ship scanner
        ImageView ivLanteTor = (ImageView) v.findViewById(R.id.ivLanteTor);
        ivLanteTor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDefaultExpressPickup();
            }
        });

        // setup fedex scanner
        ImageView ivFedEx = (ImageView) v.findViewById(R.id.ivFedEx);
        ivFedEx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               openScanner(PhoneFedExPickupMainFragment.DispatchMode.FEDEX);
            }
        });

        // setup DHL scanner
        ImageView ivDHL = (ImageView) v.findViewById(R.id.ivDHL);
        ivDHL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanner(PhoneFedExPickupMainFragment.DispatchMode.DHL);
            }
        });

        // setup bergen scanner
        ImageView ivBergen = (ImageView) v.findViewById(R.id.ivBergen);
        ivBergen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScanner(PhoneFedExPickupMainFragment.DispatchMode.BERGEN);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        // The title is set on every resume, so it is shown again after returning from a scanner
        // screen that replaced it with the carrier title.
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The mode is set before openFragment because the scanner reads it when it builds its view and
     * action bar title.
     */
    private void openScanner(PhoneFedExPickupMainFragment.DispatchMode dispatchMode){
        PhoneFedExPickupMainFragment fragment = new PhoneFedExPickupMainFragment();
        fragment.setDispatchMode(dispatchMode);
        ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneFedExPickupMainFragment.TAG, true, TAG);
    }

    private void openDefaultExpressPickup(){
        AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
        // True opens the built-in camera pickup screen and false opens the external-scanner
        // screen; both get setSubmenu(true) before they are opened.
        if(appSettings.shouldUseBuiltInScanner()) {
            PhoneExpressPickupFragment fragment = new PhoneExpressPickupFragment();
            fragment.setSubmenu(true);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneExpressPickupFragment.TAG, true, TAG);
        }else{
            PhoneExpressPickupExtScannerMainFragment fragment = new PhoneExpressPickupExtScannerMainFragment();
            fragment.setSubmenu(true);
            ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneExpressPickupExtScannerMainFragment.TAG, true, TAG);
        }
    }
}
