/*
 * Shows one incident photo filling the screen below the action bar, with a Back button that
 * performs the activity's back press. The caller sets the file path before the fragment is shown;
 * the path is kept in saved state so a recreated fragment can still load it, and onResume loads
 * the image with Picasso, sized to the space left on screen.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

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
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.squareup.picasso.Picasso;

import java.io.File;

public class TabletIncidentReportViewPhotoFragment extends BaseFragment {

    public static final String TAG = TabletIncidentReportViewPhotoFragment.class.getSimpleName();

    private ImageView ivIncidentPhoto;

    private static final String KEY_PIC_FILE = "picFile";

    private String picFile;

    /**
     * Must be called before the fragment resumes; with no path, onResume loads nothing and the
     * image view stays empty.
     */
    public void setPicFile(String picFile) {
        this.picFile = picFile;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PIC_FILE, picFile);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_incident_report_view_photo, null);

        // The saved path is used only when none was set, so a path from setPicFile takes
        // precedence.
        if (picFile == null && savedInstanceState != null) {
            picFile = savedInstanceState.getString(KEY_PIC_FILE);
        }

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ivIncidentPhoto = (ImageView) v.findViewById(R.id.ivIncidentPhoto);

        FontUtils.setTypeFaceForViews(
                new TextView[]{},
                new TextView[]{btnBack},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_view_photo)));

        // The target size is the full screen width by the height minus the action bar and button
        // panel, for example 1920 - 112 - 96 = 1712 pixels; centerCrop fills that area, and a grey
        // placeholder image appears if loading fails.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float button_height = getResources().getDimension(R.dimen.panel_button_two_item_height);
        if(picFile != null) {
            Picasso
                    .with(getActivity())
                    .load(Uri.fromFile(new File(picFile)))
                    .resize(metrics.widthPixels, metrics.heightPixels - actionBar.getHeight() - (int) button_height)
                    .centerCrop()
                    .error(R.drawable.file_image_818181)
                    .into(ivIncidentPhoto);
        }
    }
}
