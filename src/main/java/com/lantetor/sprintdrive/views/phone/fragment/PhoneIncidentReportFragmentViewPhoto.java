/*
 * Shows one incident photo from a file path, resized to fill the screen area between the action
 * bar and the button panel. The path is handed in with setPicFile before the fragment is opened
 * and is kept in the instance state so a recreated fragment can still load it. The image loads in
 * onResume; the drawer toggle indicator is turned off while the screen is visible and turned back
 * on in onStop.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PhoneIncidentReportFragmentViewPhoto extends BaseFragment {
    public static final String TAG = PhoneIncidentReportFragmentViewPhoto.class.getSimpleName();

    private AppData appData;
    private ImageView ivIncidentPhoto;
    private String picFile;
    private static final String STATE_PIC_FILE = "picFile";

    public void setPicFile(String picFile) {
        this.picFile = picFile;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
        // A path given through setPicFile takes precedence; after recreation the field is null, so
        // the saved value from the bundle is used.
        if (savedInstanceState != null && this.picFile == null) {
            this.picFile = savedInstanceState.getString(STATE_PIC_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PIC_FILE, this.picFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_incident_report_view_photo, null);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setTypeface(appData.getFontData().bold);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the activity's back handling, so the back-stack entry added when
                // this fragment was opened is popped.
                getActivity().onBackPressed();
            }
        });

        ivIncidentPhoto = (ImageView) v.findViewById(R.id.ivIncidentPhoto);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // disable hamburger toggle
        setActionBarDrawerToggleIndicatorEnabled(false);

        // update title
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_view_photo)));

        // fit the image into the screen area left by the action bar and the button panel
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float button_height = getResources().getDimension(R.dimen.panel_button_two_item_height);

        // if the picFile is not null, load the image
        if (this.picFile != null) {
            Picasso
                    .with(getActivity())
                    .load(Uri.fromFile(new File(this.picFile)))
                    .resize(metrics.widthPixels, metrics.heightPixels - (actionBar.getHeight() + (int)button_height))
                    .centerCrop()
                    .error(R.drawable.file_image_818181)
                    .into(ivIncidentPhoto);
        }
    }

    /**
     * Restores the drawer indicator that onResume disabled, so the screen shown next gets its
     * hamburger back.
     */
    @Override
    public void onStop() {
        // enable hamburger toggle
        setActionBarDrawerToggleIndicatorEnabled(true);

        // stop
        super.onStop();
    }

}
