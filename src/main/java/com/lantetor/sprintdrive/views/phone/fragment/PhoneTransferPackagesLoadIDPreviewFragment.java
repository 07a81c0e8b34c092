/*
 * Shows a vehicle load list ID both as text and as a QR code built by ImageUtils, as part of the
 * transfer packages flow. The ID is given through the setter before the fragment is shown and is
 * kept across re-creation in the saved instance state. Done clears both transfer package data
 * stores and empties the back stack, while back just leaves this screen.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DsaTransferPackagesData;
import com.lantetor.sprintdrive.models.TransferPackagesData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

public class PhoneTransferPackagesLoadIDPreviewFragment extends BaseFragment {

    public static final String TAG = PhoneTransferPackagesLoadIDPreviewFragment.class.getSimpleName();
    private static final String STATE_VEHICLE_LOAD_LIST_ID = "vehicle_load_list_id";

    private ImageView ivLoadListID;
    private TextView tvLoadListId;
    /**
     * Starts empty in the constructor. setVehicle_load_list_id overrides it, and onCreate replaces
     * it with a saved value when one exists.
     */
    private String vehicle_load_list_id;

    public PhoneTransferPackagesLoadIDPreviewFragment() {
        this.vehicle_load_list_id = "";
    }

    /**
     * Must be called before the fragment resumes, because renderQR reads the field in onResume.
     */
    public void setVehicle_load_list_id(String vehicle_load_list_id) {
        this.vehicle_load_list_id = vehicle_load_list_id;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current value is passed as the default, so a missing key keeps whatever the
            // setter or constructor stored.
            this.vehicle_load_list_id = savedInstanceState.getString(STATE_VEHICLE_LOAD_LIST_ID, this.vehicle_load_list_id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a recreated fragment, built through the empty constructor, still shows the
        // same ID.
        outState.putString(STATE_VEHICLE_LOAD_LIST_ID, this.vehicle_load_list_id);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages_load_id_preview, null);

        this.ivLoadListID = (ImageView) v.findViewById(R.id.ivLoadListID);
        this.tvLoadListId = (TextView) v.findViewById(R.id.tvLoadListId);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Both transfer package stores are cleared before leaving. The back stack is
                // cleared only while attached, since that step needs getActivity.
                DsaTransferPackagesData.clearAllData(getContext());
                TransferPackagesData.clearAllData(getContext());

                if (isAdded()) {
                    ((BaseSprintDriveActivity) getActivity()).clearBackStack();
                }
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[] {this.tvLoadListId}, new TextView[] {btnBack, btnDone}, new TextView[0]);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mirrors onStop, which resets the finishing-sprint flag and re-enables the drawer
        // indicator.
        AppData.getInstance().setFinishingSprint(true);
        this.setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(this.getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages)));

        this.renderQR();
    }

    @Override
    public void onStop() {
        AppData.getInstance().setFinishingSprint(false);
        this.setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    /**
     * Rebuilds the QR bitmap from the current ID on every resume and shows the same ID as text.
     */
    private void renderQR() {
        Bitmap qr = ImageUtils.generateQR(getContext(), this.vehicle_load_list_id);
        this.tvLoadListId.setText(this.vehicle_load_list_id);
        this.ivLoadListID.setImageBitmap(qr);
    }
}
