/*
 * Shows a screen for reporting wrong directions to one destination, then sends that report. The
 * host passes the destination through setDestination before the screen shows, and onResume then
 * fills the sprint, package and address labels in place of the placeholders set in onCreateView.
 * Submit builds an InvalidDirectionsModel from the package's id, coordinates and typed comment,
 * then starts an InvalidDirectionsSyncManager with this fragment as its callback. Progress
 * messages and results are dropped while the fragment is paused. Success goes back; failure shows
 * the error as a toast.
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
import com.lantetor.sprintdrive.api.syncmanagers.InvalidDirectionsSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IInvalidDirectionsSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.models.InvalidDirectionsModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;

public class PhoneReportDirectionFragment extends BaseFragment implements IInvalidDirectionsSyncManagerCallback {

    public static final String TAG = PhoneReportDirectionFragment.class.getSimpleName();

    /**
     * May be null; only a PackageDataModel carries the ids shown on screen and can be submitted.
     */
    private GeocodedAddressDataModel destination;

    private TextView tvSprintId;
    private TextView tvPackageId;
    private TextView tvAddressValue;

    private EditText etReportDescription;
    // Held here: the chained LoadListSyncManager holds the manager's callback only weakly.
    private InvalidDirectionsSyncManager syncManager;

    /**
     * Does nothing while no destination is set. For a destination that is not a PackageDataModel,
     * only the address label changes and the two id labels keep their placeholder text.
     * default_string is passed as the fallback for the address.
     */
    private Runnable renderDestinationRunnable = new Runnable() {
        @Override
        public void run() {
            if(null != destination){
                if(destination instanceof PackageDataModel){
                    PackageDataModel pack = (PackageDataModel) destination;
                    tvSprintId.setText(getString(R.string.label_report_direction_sprint_id) + " " + pack.sprint_id);
                    tvPackageId.setText(getString(R.string.label_report_direction_package_id) + " " + pack.package_id);
                }
                tvAddressValue.setText(AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)));
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_report_direction, null);

        AppData appData = AppData.getInstance();

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves the screen through the activity's back handling, the same path a
                // successful report takes.
                getActivity().onBackPressed();
            }
        });

        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        btnSubmit.setTypeface(appData.getFontData().bold);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendWrongDirections();
            }
        });

        tvSprintId = (TextView) v.findViewById(R.id.tvSprintId);
        tvSprintId.setTypeface(appData.getFontData().regular);

        tvPackageId = (TextView) v.findViewById(R.id.tvPackageId);
        tvPackageId.setTypeface(appData.getFontData().regular);

        TextView tvLabelAddress = (TextView) v.findViewById(R.id.tvLabelAddress);
        tvLabelAddress.setTypeface(appData.getFontData().regular);

        tvAddressValue = (TextView) v.findViewById(R.id.tvAddressValue);
        tvAddressValue.setTypeface(appData.getFontData().regular);

        etReportDescription = (EditText) v.findViewById(R.id.etReportDescription);
        etReportDescription.setTypeface(appData.getFontData().regular);

        // Placeholders until renderDestination runs from onResume, so the labels never show empty
        // layout text.
        tvSprintId.setText(getString(R.string.label_report_direction_sprint_id) + " " + getString(R.string.default_string));
        tvPackageId.setText(getString(R.string.label_report_direction_package_id) + " " + getString(R.string.default_string));
        tvAddressValue.setText(getString(R.string.default_string));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turned off while this screen is visible and turned back on in onStop, so the two calls
        // must stay paired.
        setActionBarDrawerToggleIndicatorEnabled(false);

        // Assumes the host activity is a BaseSprintDriveActivity; any other host fails this cast.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_direction_report_wrong)));

        renderDestination();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    /**
     * Only stores the value. The labels pick it up at the next onResume, so a call made after the
     * screen is resumed does not redraw it.
     */
    public void setDestination(GeocodedAddressDataModel destination){
        this.destination = destination;
    }

    private void renderDestination(){
        // When the fragment is detached, getActivity() returns null, so rendering is skipped.
        if(!isAdded()){
            return;
        }

        getActivity().runOnUiThread(renderDestinationRunnable);
    }


    private void sendWrongDirections(){
        // Reads the field once so the null check, the type check and the cast all work on the same
        // object.
        GeocodedAddressDataModel destination = this.destination;
        // A destination that is not a package makes Submit a silent no-op.
        if(null != destination && destination instanceof PackageDataModel){
            PackageDataModel pack = (PackageDataModel) destination;

            InvalidDirectionsModel data = new InvalidDirectionsModel();
            data.package_id = pack.package_id;
            data.latitude = pack.latitude;
            data.longitude = pack.longitude;
            // An empty description is sent as an empty string.
            data.comment = etReportDescription.getText().toString();

            // Each tap on Submit creates and starts a new manager, replacing the reference held
            // from any earlier tap.
            syncManager = new InvalidDirectionsSyncManager(getActivity(), data, this);
            syncManager.start();
        }
    }

    @Override
    public void onInvalidDirectionsOk() {
        // isPaused comes from BaseFragment. A result that arrives while paused is dropped, and the
        // screen stays as it was.
        if(isPaused){
            return;
        }

        hideProgress();
        getActivity().onBackPressed();
    }

    @Override
    public void onInvalidDirectionsFailed(String error_message) {
        if(isPaused){
            return;
        }

        hideProgress();
        showToast(error_message);
    }

    @Override
    public void showMessage(String message) {
        if(isPaused){
            return;
        }

        // The manager's progress text goes to the progress display, which either result callback
        // hides.
        showProgress(message);
    }
}
