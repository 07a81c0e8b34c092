/*
 * Asks for a driver ID before a package transfer moves on to vehicle selection. The package list
 * comes in through setPackages and is passed on unchanged. When Done is pressed, onPressDone
 * checks that the typed ID is not empty, then hands both the packages and the ID to
 * PhoneTransferPackagesVehicleSelectionFragment through the activity's replaceTopFragment. While
 * resumed, the screen sets AppData's finishing-sprint flag and hides the drawer toggle indicator,
 * and onStop reverses both.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.util.List;

public class PhoneTransferPackagesDriverIDFragment extends BaseFragment {
    public static final String TAG = PhoneTransferPackagesDriverIDFragment.class.getSimpleName();

    /**
     * Held only to be forwarded to the next screen; this fragment never reads its contents.
     */
    private List<PackageDataModel> packages;

    /**
     * Kept as fields because onPressDone reads the typed ID after the view has been built.
     */
    private TextView tvDriverId;
    private EditText etDriverId;

    public PhoneTransferPackagesDriverIDFragment() {}

    public void setPackages(List<PackageDataModel> packages) {
        this.packages = packages;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // No setup beyond the superclass; all view work happens in onCreateView.
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages_driver_id, null);

        tvDriverId = (TextView) v.findViewById(R.id.tvDriverId);
        etDriverId = (EditText) v.findViewById(R.id.etDriverId);

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPressDone();
            }
        });

        // The label and the input share the first font group, and the Done button is in the
        // second; the third group is empty.
        FontUtils.setTypeFaceForViews(
                new TextView[] {
                        tvDriverId,
                        etDriverId
                },
                new TextView[] {
                        btnDone
                },
                new TextView[] { }
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The finishing-sprint flag is true for as long as this screen is resumed and is cleared
        // again in onStop.
        AppData.getInstance().setFinishingSprint(true);

        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(
                getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages))
        );
    }

    @Override
    public void onStop() {
        // Clears the flag set in onResume, so it is false once this screen is no longer visible.
        AppData.getInstance().setFinishingSprint(false);

        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }

    private void onPressDone() {
        String driverId = etDriverId.getText().toString();

        // Only an empty field is rejected: "" shows the toast, while any text of length 1 or more,
        // spaces included, is accepted as typed.
        if(driverId.length() > 0) {
            PhoneTransferPackagesVehicleSelectionFragment f =
                    new PhoneTransferPackagesVehicleSelectionFragment();
            f.setPackages(packages);
            f.setDriverId(etDriverId.getText().toString());

            ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                    f,
                    R.id.mainContent,
                    PhoneTransferPackagesVehicleSelectionFragment.TAG
            );
        }
        else {
            showToast(getString(R.string.error_message_enter_driver_id));
        }
    }
}
