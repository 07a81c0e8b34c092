/*
 * Offers two ways to transfer the packages given through setPackages: to the vehicle id held in
 * AppData, or to one typed on the next screen. "Use current" runs TransferPackagesTask straight
 * away, while "Other" hands the same package list to PhoneTransferPackagesVehicleIDFragment and
 * replaces this screen with it. The task and transferPackagesCb follow the same path as on that
 * vehicle id screen. They build sprint and package id pairs in the background and call
 * api.transferPackages, then on success store the load list id and swap in the preview, otherwise
 * they show a toast. From onResume until onStop the finishing-sprint flag is held true and the
 * drawer toggle indicator is hidden.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.TransferPackagesResponse;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.models.TransferPackagesData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneTransferPackagesVehicleSelectionFragment extends BaseFragment {

    public static final String TAG = PhoneTransferPackagesVehicleSelectionFragment.class.getSimpleName();

    /**
     * Set by the caller and read both by the background task and by the Other button, so it must
     * be set before either is pressed.
     */
    private List<PackageDataModel> packages;

    private String driverId;

    private SprintDriveAPIWrapper api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched in onCreate, so the task can use it from any later click.
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_phone_transfer_packages_vehicle_selection, null);

        TextView tvVehicle = (TextView) v.findViewById(R.id.tvVehicle);

        Button btnUseCurrent = (Button) v.findViewById(R.id.btnUseCurrent);
        btnUseCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is built per click, since an AsyncTask instance can run only once;
                // pressing twice starts two transfers.
                TransferPackagesTask task = new TransferPackagesTask();
                task.execute();
            }
        });

        Button btnOther = (Button) v.findViewById(R.id.btnOther);
        btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneTransferPackagesVehicleIDFragment fragment = new PhoneTransferPackagesVehicleIDFragment();
                // The list is forwarded so the id screen can build the same request;
                // replaceTopFragment then swaps this screen out for it.
                fragment.setPackages(packages);
                ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneTransferPackagesVehicleIDFragment.TAG);
            }
        });

        // The label goes in the first typeface group and both buttons in the second.
        FontUtils.setTypeFaceForViews(
                new TextView[]{tvVehicle},
                new TextView[]{btnUseCurrent, btnOther},
                new TextView[]{}
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Held true from resume until onStop clears it; the drawer indicator is hidden for the
        // same span.
        AppData.getInstance().setFinishingSprint(true);
        //noinspection ConstantConditions
        setActionBarDrawerToggleIndicatorEnabled(false);
        //noinspection ConstantConditions
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        //noinspection ConstantConditions
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_transfer_packages)));
    }

    @Override
    public void onStop() {

        AppData.getInstance().setFinishingSprint(false);
        //noinspection ConstantConditions
        setActionBarDrawerToggleIndicatorEnabled(true);

        super.onStop();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Setters and Getters
    ///////////////////////////////////////////////////////////////////////////

    public void setPackages(List<PackageDataModel> packages) {
        this.packages = packages;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }



    ///////////////////////////////////////////////////////////////////////////
    // API Calls
    ///////////////////////////////////////////////////////////////////////////

    private class TransferPackagesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shown on the UI thread before doInBackground starts, and hidden only by
            // transferPackagesCb.
            showProgress(getString(R.string.label_loader_creating_load_list));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Transfer to the vehicle currently assigned to the driver
            AppData appData = AppData.getInstance();
            Long vehicle_id = appData.getVehicle_id();
            String vehicle_idStr = null;
            // Converting only when non-null avoids unboxing a null; with no vehicle in AppData the
            // request carries a null id, while 42L becomes "42".
            if (vehicle_id != null) vehicle_idStr = Long.toString(vehicle_id);

            String delivery_date = PackageDataUtil.getCurrentDeliveryDate(getContext());

            Log.d(TAG, "delivery_date=" + delivery_date);

            // Same mapping as the id screen: one entry per package with just sprint_id and
            // package_id, in list order.
            List<AssociatePackageDataModel> assocPacks = new CopyOnWriteArrayList<>();

            for (PackageDataModel pack : packages)
            {
                AssociatePackageDataModel assocPack = new AssociatePackageDataModel();
                assocPack.sprint_id = pack.sprint_id;
                assocPack.package_id = pack.package_id;

                assocPacks.add(assocPack);
            }

            UserData userData = UserDataUtils.getUserData(getContext());

            // The operating location is the user's long id turned into a string; the reply goes to
            // transferPackagesCb.
            api.transferPackages(vehicle_idStr, delivery_date, Long.toString(userData.operating_location_id), assocPacks, transferPackagesCb);

            // Returns once the call is handed off; the outcome arrives later in the callback, not
            // in onPostExecute.
            return null;
        }
    }

    private Callback<TransferPackagesResponse> transferPackagesCb = new Callback<TransferPackagesResponse>() {
        @Override
        public void onResponse(Call<TransferPackagesResponse> call, Response<TransferPackagesResponse> response) {

            Log.d(TAG, "transferPackagesCb onResponse");

            // Returns before any UI or context work when the fragment is no longer attached to an
            // activity.
            if (!isAdded()) return;
            hideProgress();

            if (response != null)
            {
                TransferPackagesResponse body = response.body();

                if (body != null)
                {
                    String result = body.result;
                    Log.d(TAG, "transferPackagesCb onResponse result=" + result + ", details=" + body.details + ", load_list_id=" + body.load_list_id);
                    // Case-insensitive match against the SUCCESS value; any other result shows the
                    // server's error_message.
                    if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {

                        // Stored so the main menu later reopens this list's preview rather than
                        // starting a new one.
                        TransferPackagesData.setLoadListId(getContext(), Long.toString(body.load_list_id));

                        PhoneTransferPackagesLoadIDPreviewFragment fragment = new PhoneTransferPackagesLoadIDPreviewFragment();
                        fragment.setVehicle_load_list_id(Long.toString(body.load_list_id));
                        ((BaseSprintDriveActivity)getActivity()).replaceTopFragment(fragment, R.id.mainContent, PhoneTransferPackagesLoadIDPreviewFragment.TAG);

                    }
                    else {
                        showToast(body.error_message);
                    }

                    // Skips the generic error, which is shown only when the response or its body
                    // is null.
                    return;

                }
            }

            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<TransferPackagesResponse> call, Throwable t) {

            Log.d(TAG, "transferPackagesCb onResponse");

            if (!isAdded()) return;
            // A failed call hides the loader and shows the generic error without storing any load
            // list id.
            hideProgress();
            showToast(getString(R.string.error_message_default));
        }
    };
}
