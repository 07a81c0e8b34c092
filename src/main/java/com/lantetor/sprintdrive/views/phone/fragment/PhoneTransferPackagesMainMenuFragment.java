/*
 * Shows the transfer-packages menu with two rows. One row builds or resumes a load list and the
 * other opens the grab screen; each opens its next screen into R.id.mainContent and passes this
 * fragment's TAG to openFragment. The create-list row chooses between resuming and starting fresh
 * based on the load list id kept by TransferPackagesData, which the vehicle screens set after a
 * successful transfer. From onResume until onStop the AppData finishing-sprint flag is held true,
 * and each resume also resets the action bar title.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.TransferPackagesData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

public class PhoneTransferPackagesMainMenuFragment extends BaseFragment {

    public static final String TAG = PhoneTransferPackagesMainMenuFragment.class.getSimpleName();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages_main_menu, null);

        TextView tvCreateList = (TextView) v.findViewById(R.id.tvCreateList);

        View rlTransferPackagesCreateList = v.findViewById(R.id.rlTransferPackagesCreateList);
        rlTransferPackagesCreateList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resume the stored load list if there is one, otherwise start a new one
                String load_list_id = TransferPackagesData.getLoadListId(getContext());

                // Any non-empty stored id, for example "123", opens the preview for that list; an
                // empty string falls through to the screen that builds a new list.
                if (load_list_id.length() > 0)
                {
                    PhoneTransferPackagesLoadIDPreviewFragment fragment = new PhoneTransferPackagesLoadIDPreviewFragment();
                    // The preview receives the stored id before it is opened, so it shows the
                    // existing list.
                    fragment.setVehicle_load_list_id(load_list_id);
                    ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneTransferPackagesLoadIDPreviewFragment.TAG, true, TAG);
                }
                else
                {
                    PhoneTransferPackagesFragment fragment = new PhoneTransferPackagesFragment();
                    ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneTransferPackagesFragment.TAG, true, TAG);
                }
            }
        });

        TextView tvGrab = (TextView) v.findViewById(R.id.tvGrab);

        View rlTransferPackagesGrab = v.findViewById(R.id.rlTransferPackagesGrab);
        rlTransferPackagesGrab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The grab row reads no stored state and always opens the same screen.
                PhoneTransferPackagesGrabFragment fragment = new PhoneTransferPackagesGrabFragment();
                ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneTransferPackagesGrabFragment.TAG, true, TAG);
            }
        });

        // Both labels go in the first typeface group; the other two groups are left empty.
        FontUtils.setTypeFaceForViews(
                new TextView[]{tvCreateList, tvGrab},
                new TextView[]{},
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Set on every resume and cleared in onStop, so the flag is true only while this screen is
        // started.
        AppData.getInstance().setFinishingSprint(true);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();

        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages)));
    }

    @Override
    public void onStop() {

        // Cleared before super.onStop, so the flag is already false when the base class stops.
        AppData.getInstance().setFinishingSprint(false);

        Log.d(TAG, "onStop");

        super.onStop();
    }
}
