/*
 * Shows the load offers open to the driver and lets them view an offer's details or grab a load.
 * View asks the API for details and opens a details fragment on success. Grab runs a sync manager
 * that assigns the load, then switches to the sprint list tab if a load list id is now set, or
 * goes back otherwise. Each result checks isPaused and isAdded: a details response that arrives
 * while paused is stored and replayed in onResume, while grab results that arrive while paused are
 * dropped.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetOfferLoadListDetailsResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.GetOfferedLoadListSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGetOfferedLoadListSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.OfferLoadDetailsItem;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneOfferLoadListFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneOfferLoadListFragmentAdapterController;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneOfferLoadListFragmentCallback;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneGuidedUIOfferLoadListFragment extends BaseFragment  implements IPhoneOfferLoadListFragmentAdapterController {

    public static final String TAG = PhoneGuidedUIOfferLoadListFragment.class.getSimpleName();
    private PhoneOfferLoadListFragmentAdapter adapter;
    private IPhoneOfferLoadListFragmentCallback callback;

    private SprintDriveAPIWrapper api;
    /**
     * Holds at most one response; a newer response received while paused replaces an older one.
     */
    private Response<GetOfferLoadListDetailsResponse> detailsResponseWhilePaused;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = SprintDriveAPIWrapper.getInstance(getContext());
        // The adapter is created once per fragment and calls back into onPressGrab and
        // onPressView.
        adapter = new PhoneOfferLoadListFragmentAdapter(getContext(), this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_offer_load_list, null);

        AppData appData = AppData.getInstance();

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(appData.getFontData().bold);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the drawer toggle indicator while this list is showing; onStop turns it back on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont( getString(R.string.label_fragment_title_offer_load) ));

        // Details answered while paused are handled now that the screen is back.
        if (detailsResponseWhilePaused != null) {
            Response<GetOfferLoadListDetailsResponse> response = detailsResponseWhilePaused;
            // Cleared before the replay, so the stored response is handled only once; the call is
            // passed as null, which onResponse does not read.
            detailsResponseWhilePaused = null;
            getOfferLoadListDetailsCb.onResponse(null, response);
        }
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        // Tells the host that the offer list has left the screen.
        if (callback != null) { callback.onStopPhoneOfferLoadListFragment(); }
        super.onStop();
    }


    @Override
    public void onPressGrab(int position) {
        OfferLoadDetailsItem item = (OfferLoadDetailsItem)adapter.getItem(position);
        showProgress( getString(R.string.label_loader_assigning_load) );

        // A new sync manager is used for each press, and its outcome comes to
        // getOfferedLoadListSyncManagerCb.
        GetOfferedLoadListSyncManager syncManager = new GetOfferedLoadListSyncManager(getContext(), item.vehicle_load_list_id, getOfferedLoadListSyncManagerCb);
        syncManager.start();
    }

    private IGetOfferedLoadListSyncManagerCallback getOfferedLoadListSyncManagerCb = new IGetOfferedLoadListSyncManagerCallback() {
        @Override
        public void onGetOfferedLoadListSyncManagerOk() {
            hideProgress();

            // Results arriving while paused or detached only hide the progress indicator, because
            // getActivity() would be unusable.
            if (isPaused) {
                return;
            }
            if (!isAdded()) {
                return;
            }

            AppData appData = AppData.getInstance();
            // A positive load list id means a load is now assigned. For example, an id of 42
            // switches to the sprint list tab, while null or 0 goes back.
            if (appData.getVehicle_load_list_id() != null && appData.getVehicle_load_list_id() > 0l) {
                ((ITabbedPhoneView)getActivity()).switchToTab( MainMenuTab.SPRINT_LIST );
            }
            else {
                getActivity().onBackPressed();
            }

        }

        @Override
        public void onGetOfferedLoadListSyncManagerFailed(String message) {
            hideProgress();
            if (isPaused) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            // Sync failures are shown as a toast through showMessage.
            showMessage(message);
        }

        @Override
        public void showMessage(String message) { showToast(message); }
    };

    @Override
    public void onPressView(int position) {
        OfferLoadDetailsItem item = (OfferLoadDetailsItem)adapter.getItem(position);
        showProgress( getString(R.string.label_loader_offer_load_details) );
        // The answer is handled by getOfferLoadListDetailsCb.
        api.getOfferLoadListDetails(item.vehicle_load_list_id, getOfferLoadListDetailsCb);
    }

    private Callback<GetOfferLoadListDetailsResponse> getOfferLoadListDetailsCb = new Callback<GetOfferLoadListDetailsResponse>() {
        @Override
        public void onResponse(Call<GetOfferLoadListDetailsResponse> call, Response<GetOfferLoadListDetailsResponse> response) {
            hideProgress();
            // An answer that arrives while paused is kept for onResume.
            if (isPaused) {
                // The progress indicator is already hidden, so onResume only needs to replay the
                // response.
                detailsResponseWhilePaused = response;
                return;
            }
            if (!isAdded()) {
                return;
            }

            // A null body, which Retrofit returns for unsuccessful HTTP responses, shows the
            // default error.
            GetOfferLoadListDetailsResponse data = response.body();
            if(data!=null){
                String result = data.result;
                // The result is compared case-insensitively with the success value; any other
                // result shows the server's error_message.
                if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    PhoneOfferLoadListDetails fragment = new PhoneOfferLoadListDetails();
                    fragment.setDetails(data.details);
                    ((BaseSprintDriveActivity)getActivity()).openFragment(fragment, R.id.mainContent, PhoneOfferLoadListDetails.TAG, true, TAG);
                }
                else {
                    showToast(data.error_message);
                }
            }
            else {
                showToast(getString(R.string.error_message_default));
            }

        }

        @Override
        public void onFailure(Call<GetOfferLoadListDetailsResponse> call, Throwable t) {
            hideProgress();
            if (isPaused) {return;}
            if (!isAdded()) {
                return;
            }

            // A host lookup failure shows the connection message; any other failure shows the
            // default error.
            if(t instanceof UnknownHostException){
                showToast(getString(R.string.error_message_connection_default));
            }else{
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Optional; onStop checks for null before using it.
     */
    public void setCallback(IPhoneOfferLoadListFragmentCallback callback) {
        this.callback = callback;
    }

}
