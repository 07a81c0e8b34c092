/*
 * Shows the photos of one delivery group in a grid and opens the capture screen to add more. The
 * group arrives through setGroup and goes both to the grid adapter built in onCreate and to each
 * capture screen opened by openAddDeliveryPhoto. A photo saved there therefore lands in the data
 * this grid reads. onResume rebuilds the adapter items and refreshes the grid, which picks up
 * those additions on return. Grid position 0 and the Add button both open capture, and any other
 * position opens a single-photo view.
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
import com.lantetor.sprintdrive.models.FinishSprintModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDeliveryPhotoViewerFragmentAdapter;

public class PhoneDeliveryPhotoViewerFragment extends BaseFragment {
    public final static String TAG = PhoneDeliveryPhotoViewerFragment.class.getSimpleName();

    /**
     * Must be set before onCreate, because the adapter is built there with the value it has at
     * that time.
     */
    private FinishSprintModel group;
    private PhoneDeliveryPhotoViewerFragmentAdapter adapter;
    private GridView gvPhotoCollection;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adapter = new PhoneDeliveryPhotoViewerFragmentAdapter(getContext(), group);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_delivery_photo_viewer, null);
        gvPhotoCollection = (GridView)v.findViewById(R.id.gvPhotoCollection);
        gvPhotoCollection.setAdapter(adapter);

        Button btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        Button btnAdd = (Button)v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openAddDeliveryPhoto();
            }
        });



        FontUtils.setTypeFaceForViews(new TextView[]{

        }, new TextView[]{btnBack, btnAdd}, new TextView[]{
        });

        gvPhotoCollection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Position 0 acts as the add action; the item at every other position is cast to a
                // file path string for the photo view.
                if(position == 0){
                    openAddDeliveryPhoto();
                } else{
                    PhoneIncidentReportFragmentViewPhoto fragmentViewPhoto = new PhoneIncidentReportFragmentViewPhoto();
                    fragmentViewPhoto.setPicFile((String) adapter.getItem(position));

                    ((BaseSprintDriveActivity) getActivity()).openFragment(fragmentViewPhoto, R.id.mainContent, PhoneIncidentReportFragmentViewPhoto.TAG, true, PhoneDeliveryPhotoViewerFragment.TAG);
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
        ActionBar supportActionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        supportActionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_photo_delivery)));

        // Rebuilds the items on every resume so photos saved by the capture screen show up when it
        // closes.
        adapter.initItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);

        // Clears the finishing-sprint flag that onResume set.
        AppData.getInstance().setFinishingSprint(false);

        super.onStop();
    }

    public void setGroup(FinishSprintModel group){ this.group = group; }

    /**
     * Builds a new capture screen for each request and hands it this screen's group, so its save
     * updates the same packs the grid shows; this TAG is passed along to openFragment.
     */
    private void openAddDeliveryPhoto(){
        PhoneDeliveryPhotoFragment phoneDeliveryPhotoFragment = new PhoneDeliveryPhotoFragment();
        phoneDeliveryPhotoFragment.setGroup(group);
        ((BaseSprintDriveActivity) getActivity()).openFragment(phoneDeliveryPhotoFragment,
                R.id.mainContent, PhoneDeliveryPhotoFragment.TAG, true, PhoneDeliveryPhotoViewerFragment.TAG);
    }
}
