/*
 * Lists the completed deliveries for the vehicle load list held in AppData. onCreate builds the
 * API wrapper and the adapter once, and onCreateView binds that adapter to the list and finds the
 * empty panel. Each onResume, and each tap on the refresh menu item, calls refreshData, which
 * requests completed packages for the load list id and shows progress. The response callback hides
 * progress and either passes the packages to updateAdapter or shows a toast. updateAdapter swaps
 * the data on the UI thread and calls renderData, which shows the empty panel only when the
 * adapter has no rows.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetCompletedDeliveriesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneCompletedDeliveriesFragmentAdapter;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneCompletedDeliveriesFragment extends BaseFragment {

    public static final String TAG = PhoneCompletedDeliveriesFragment.class.getSimpleName();

    private SprintDriveAPIWrapper api;

    private PhoneCompletedDeliveriesFragmentAdapter adapter;

    private View llEmptyPanel;

    public PhoneCompletedDeliveriesFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wrapper and adapter are built here rather than in onCreateView, so a rebuilt view
        // reuses the same adapter and keeps the last loaded rows.
        this.api = SprintDriveAPIWrapper.getInstance(getContext());
        this.adapter = new PhoneCompletedDeliveriesFragmentAdapter(getContext());
        // Without this flag the fragment's onCreateOptionsMenu is never called and the refresh
        // item does not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_completed_deliveries, null);

        // renderData reads this field from onResume, so the view must be created before the first
        // resume, which the fragment lifecycle ensures.
        llEmptyPanel = v.findViewById(R.id.llEmptyPanel);
        ListView listView = (ListView)v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_completed_deliveries)));

        // The empty panel is set from whatever the adapter already holds. updateAdapter calls
        // renderData again once the new load arrives.
        renderData();
        refreshData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sprint_list_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.ab_menu_sprint_list_refresh:
                Log.d(TAG, "Selected Refresh");
                refreshData();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns at once when the fragment is detached, because getString and the progress dialog
     * need an attached context. If AppData or its load list id is null, only an error toast is
     * shown and no request is sent. For example, id 42 is sent as the string "42".
     */
    private void refreshData() {
        if(!isAdded()) {
            return;
        }
        AppData appData = AppData.getInstance();
        if(appData != null) {
            Long vehicle_load_list_id = appData.getVehicle_load_list_id();
            if(vehicle_load_list_id != null) {
                this.showProgress(getString(R.string.label_loader_getting_completed));
                api.getCompletedLoadList(Long.toString(vehicle_load_list_id), this.getCompletedDeliveriesCb);
                return;
            }
        }
        showToast(getString(R.string.error_message_vehicle_load_list_null));
    }

    /**
     * Shows the empty panel when the adapter holds zero rows and hides it otherwise, so it must
     * run after each change to the adapter's data.
     */
    private void renderData() {
        if(adapter.getCount() == 0) {
            llEmptyPanel.setVisibility(View.VISIBLE);
        } else {
            llEmptyPanel.setVisibility(View.GONE);
        }
    }

    /**
     * A single callback instance is reused for every refresh; its isAdded checks drop any answer
     * that arrives after the fragment has left its activity.
     */
    private Callback<GetCompletedDeliveriesResponse> getCompletedDeliveriesCb =
            new Callback<GetCompletedDeliveriesResponse>() {
        @Override
        public void onResponse(Call<GetCompletedDeliveriesResponse> call,
                               Response<GetCompletedDeliveriesResponse> response) {
            if(!isAdded()) {
                return;
            }
            Log.d(TAG, "getCompletedDeliveriesCb onResponse");
            hideProgress();
            if(response != null) {
                GetCompletedDeliveriesResponse body = response.body();
                if(body != null) {
                    String result = body.result;
                    if(result != null) {
                        // The result is compared case-insensitively to the SUCCESS value, so
                        // "success" and "SUCCESS" both load packages; any other result shows the
                        // server's error_message.
                        if (result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            updateAdapter(body.packages);
                        } else {
                            showToast(body.error_message);
                        }
                        // This return skips the default toast below, which is reached only when
                        // the response, its body or its result is null.
                        return;
                    }
                }
            }
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<GetCompletedDeliveriesResponse> call, Throwable t) {
            if(!isAdded()) {
                return;
            }
            Log.d(TAG, "getCompletedDeliveriesCb onFailure");
            hideProgress();
            showToast(getString(R.string.error_message_default));
        }
    };

    /**
     * Posts to the UI thread so the adapter and empty panel are changed there; the isAdded check
     * comes first because getActivity is null once detached.
     */
    private void updateAdapter(final List<PackageDataModel> packs) {
        if(!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.setPacks(packs);
                adapter.notifyDataSetChanged();
                renderData();
            }
        });
    }

}
