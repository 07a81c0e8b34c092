/*
 * Shows the stage's photos in a grid, with the first cell and the add button opening the camera
 * screen and any other cell opening a full view of that photo's file. The adapter is built from
 * the model in onCreate, so setMultiStageData must be called before the fragment is created. The
 * same model object is handed to the camera screen, which adds paths to it, and onResume reloads
 * the adapter so a new photo appears on return.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.MultiStageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneMultiStagePhotoViewerFragmentAdapter;

public class PhoneMultiStagePhotoViewerFragment extends BaseFragment {

    public static final String TAG = PhoneMultiStagePhotoViewerFragment.class.getSimpleName();

    private GridView gvPhotoCollection;
    private PhoneMultiStagePhotoViewerFragmentAdapter adapter;

    private MultiStageDataModel multiStageData;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter keeps the model reference it gets here; a model set after onCreate never
        // reaches it.
        adapter = new PhoneMultiStagePhotoViewerFragmentAdapter(getContext(), multiStageData);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_multi_stage_photo_viewer, null);

        gvPhotoCollection = (GridView) v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Button btnAdd = (Button) v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddDeliveryPhoto();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{}, new TextView[]{btnBack, btnAdd}, new TextView[]{});

        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 acts as the "add photo" cell; other positions are expected to yield a
                // file path from adapter.getItem.
                if(i == 0)
                    openAddDeliveryPhoto();
                else {
                    PhoneIncidentReportFragmentViewPhoto fragment = new PhoneIncidentReportFragmentViewPhoto();
                    fragment.setPicFile((String) adapter.getItem(i));
                    ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneIncidentReportFragmentViewPhoto.TAG, true, TAG);
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppData.getInstance().setFinishingSprint(true);
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));
        // Rebuilds the items on every resume, which picks up paths the camera screen added while
        // this screen was stopped.
        adapter.initItems();
        adapter.notifyDataSetChanged();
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

    private void openAddDeliveryPhoto() {
        PhoneMultiStagePhotoFragment fragment = new PhoneMultiStagePhotoFragment();
        // Passes the shared model so the saved photo's path lands in the list this grid reads.
        fragment.setMultiStageData(multiStageData);
        ((BaseSprintDriveActivity) getActivity()).openFragment(fragment, R.id.mainContent, PhoneMultiStagePhotoFragment.TAG, true, TAG);
    }
}
