/*
 * Captures a drawn signature and, on save, writes a half-size JPEG to a file and records its path
 * and a done flag in the shared multi-stage model. The clear button wipes the pad. The save button
 * calls saveSignatureToFile and then checks the pad again to decide whether to leave the screen.
 * onResume and onStop set and clear the app-wide finishing-sprint flag and toggle the drawer
 * indicator.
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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

public class PhoneMultiStageSignatureFragment extends BaseFragment {

    public static final String TAG = PhoneMultiStageSignatureFragment.class.getSimpleName();

    private SignatureView signatureView;
    private MultiStageDataModel multiStageData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_multi_stage_signature, null);

        Button btnClear = (Button)v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signatureView.clear();
            }
        });
        Button btnSave = (Button)v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the screen only when a signature was saved; an empty pad only
                // triggers the alert.
                saveSignatureToFile();
                if (signatureView.hasSignature()) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Assigned after the listeners are set, but before any click can reach them, since clicks
        // only arrive once the view is shown.
        signatureView = (SignatureView)v.findViewById(R.id.signatureView);

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnClear, btnSave}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    public void setMultiStageData(MultiStageDataModel multiStageData) {
        this.multiStageData = multiStageData;
    }

    private void saveSignatureToFile() {
        // An empty pad writes no file and leaves the model untouched; only the error alert is
        // shown.
        if (signatureView.hasSignature()) {
            Bitmap bmp = signatureView.convertToBitmap();
            // Halves each side before saving, for example 800x400 becomes 400x200. The file name
            // is the current time in milliseconds.
            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()/2, bmp.getHeight()/2, true);
            String signaturePath = ImageUtils.saveBmpToFile(getActivity(), bmp, System.currentTimeMillis() + ".jpg");

            // With no model set, the file is still written but its path is not recorded anywhere.
            if(multiStageData != null) {
                multiStageData.signature_done = true;
                multiStageData.signature_path = new String(signaturePath);
            }

        } else {
            DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error),
                    getString(R.string.error_message_empty_signature), getString(R.string.button_ok), null);
        }
    }
}
