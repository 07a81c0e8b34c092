/*
 * Lists today's associate packages for the signed-in driver and lets the user tick rows and submit
 * them as a load list. Each resume or refresh runs a fixed chain: ClearAssociatePackagesTask, then
 * GetAssociatePackagesTask, which calls the API with the driver id, today's date and the operating
 * location. A successful response starts SaveAssociatePackagesTask, and its completion reloads the
 * adapter on the UI thread. The adapter reports back through onUpdateFinished, which triggers
 * notifyDataSetChanged. Submitting asks for confirmation, then CreateAssociateLoadListTask posts
 * the selection, and both outcomes of that call rerun the fetch chain.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CreateAssociateLoadListResponse;
import com.lantetor.sprintdrive.api.GetAssociatePackagesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AssociatePackageDataModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneAssociatePackagesFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.controller.IPhoneAssociatePackagesFragmentAdapterCallback;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.ClearAssociatePackagesTask;
import com.lantetor.sprintdrive.views.phone.fragment.asynctasks.SaveAssociatePackagesTask;

import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter callback so the adapter can tell this fragment that its data reload has
 * finished.
 */
public class PhoneAssociatePackagesFragment extends BaseFragment implements IPhoneAssociatePackagesFragmentAdapterCallback {
    public static final String TAG = PhoneAssociatePackagesFragment.class.getSimpleName();

    /**
     * Created in onCreate rather than onCreateView, so the same adapter and its selection state
     * survive view recreation and are reattached to each new ListView.
     */
    private PhoneAssociatePackagesFragmentAdapter adapter;
    private SprintDriveAPIWrapper api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API wrapper is fetched once here and later used from background threads by both
        // AsyncTask subclasses.
        api = SprintDriveAPIWrapper.getInstance(getContext());

        adapter = new PhoneAssociatePackagesFragmentAdapter(getContext(), this);

        // Without this, onCreateOptionsMenu is never called and the refresh item would not appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_associate_packages, null);

        Button btnCancel = v.findViewById(R.id.btnCancel);
        // The host activity must implement ITabbedPhoneView, or this cast throws when Cancel is
        // tapped.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.DASHBOARD);
            }
        });

        Button btnSubmit = v.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two separate checks give two messages. An empty list shows the empty-list toast,
                // while three rows with none ticked show the select-packages toast. Only a
                // non-empty selection reaches the confirmation dialog.
                if ( adapter.getCount() == 0 ) {
                    showToast(getString(R.string.error_message_empty_list));
                }
                else {
                    List<AssociatePackageDataModel> selectedPackages = adapter.getSelectedPackages();
                    Log.d(TAG, "selectedPackages size=" + selectedPackages.size());

                    if (selectedPackages.size() > 0) {
                        confirmAddToLoadList();
                    } else {
                        showToast(getString(R.string.error_message_select_associate_packages));
                    }
                }
            }
        });

        FontUtils.setTypeFaceForViews(
                new TextView[0],
                new TextView[]{ btnCancel, btnSubmit },
                new TextView[0]);

        ListView listView = v.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row flips its selection inside the adapter, which is the state
                // getSelectedPackages later reads.
                adapter.toggleItem(position);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes the host is a BaseSprintDriveActivity with a support action bar set.
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_associate_packages)));

        // Fetching on every resume means that returning to this screen always reloads from the
        // server and discards any earlier ticks.
        getAssociatePackages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.associate_list_action, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The refresh item reruns the same clear, fetch, save and reload chain as onResume.
            case R.id.ab_menu_sprint_list_refresh:
                Log.d(TAG, "Selected Refresh");
                getAssociatePackages();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The progress shown here is hidden by getAssociatePackagesCb. The fetch is started from the
     * clear task's onPostExecute, so the fetch and the save that follows only begin after clearing
     * has finished.
     */
    private void getAssociatePackages() {
        Log.d(TAG, "getAssociatePackages");
        showProgress(getString(R.string.label_loader_getting_packages));

        ClearAssociatePackagesTask task = new ClearAssociatePackagesTask(getContext()) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                GetAssociatePackagesTask getAssociatePackagesTask = new GetAssociatePackagesTask();
                getAssociatePackagesTask.execute();
            }
        };

        task.execute();
    }
    /**
     * Runs off the UI thread only to build the request parameters. The reply arrives
     * asynchronously on getAssociatePackagesCb, so doInBackground returns before any data exists.
     */
    private class GetAssociatePackagesTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The delivery date is today in the device's default time zone, formatted as
            // year-month-day, so it changes at local midnight.
            String delivery_date = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");
            UserData userData = UserDataUtils.getUserData(getContext());
            api.getAssociatePackages(
                    Long.toString(userData.driver_id),
                    delivery_date,
                    Long.toString(userData.operating_location_id),
                    getAssociatePackagesCb);

            return null;
        }
    }
    /**
     * Handles the package fetch. On success, the save task stores data.details before the list
     * reloads. On error, the server's message is shown as a toast.
     */
    private Callback<GetAssociatePackagesResponse> getAssociatePackagesCb = new Callback<GetAssociatePackagesResponse>() {
        @Override
        public void onResponse(Call<GetAssociatePackagesResponse> call, Response<GetAssociatePackagesResponse> response) {
            Log.d(TAG, "getAssociatePackagesCb onResponse");

            // Progress is hidden only while the fragment is attached, because a reply can arrive
            // after the user has left the screen.
            if ( isAdded() ) {
                hideProgress();
            }

            GetAssociatePackagesResponse data = response.body();

            if ( data != null ) {
                String result = data.result;
                Log.d(TAG, "getAssociatePackagesCb result=" + result);
                // The result string is compared case-insensitively with the SUCCESS value. Any
                // other value is treated as an error carrying error_message.
                if ( result.equalsIgnoreCase(ResultType.SUCCESS.getValue()) ) {
                    SaveAssociatePackagesTask task = new SaveAssociatePackagesTask(getContext()) {
                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The list is reloaded only after the save has finished, so the
                            // adapter reads the newly stored packages and not the cleared storage.
                            updateAdapter();
                        }
                    };

                    task.execute(data.details);
                }
                else {
                    // result is failure, show error
                    String error_message = data.error_message;
                    Log.d(TAG, "getAssociatePackagesCb error_message=" + error_message);

                    showToast(error_message);
                }
            }
            else if ( isAdded() ) {
                // A null body (for example, an HTTP error status) falls back to the default error
                // message. This branch is skipped when the fragment is detached, because getString
                // needs a context.
                Log.d(TAG, "getAssociatePackagesCb error_message=" + getString(R.string.error_message_default));
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetAssociatePackagesResponse> call, Throwable t) {
            Log.d(TAG, "getAssociatePackagesCb onFailure");

            if ( isAdded() ) {
                hideProgress();
            }

            // Even on failure the adapter is reloaded, so the list shows what storage holds after
            // the clear step.
            updateAdapter();
        }
    };

    /**
     * Returns early when detached, because getActivity would then be null. Otherwise updateData is
     * posted to the UI thread, since callers may be on other threads.
     */
    private void updateAdapter() {
        if ( !isAdded() ) return;
        getActivity().runOnUiThread(updateAdapterRunnable);
    }

    /**
     * Kept as a field so every reload posts the same Runnable instance.
     */
    private Runnable updateAdapterRunnable = new Runnable() {
        @Override
        public void run() {
            if ( adapter != null ) {
                adapter.updateData();
            }
        }
    };

    @Override
    public void onUpdateFinished() {
        if ( !isAdded() ) return;
        getActivity().runOnUiThread(adapterNotifyRunnable);
    }

    private Runnable adapterNotifyRunnable = new Runnable() {
        @Override
        public void run() {
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The dialog is shown only when attached, because it needs the activity and string resources.
     */
    private void confirmAddToLoadList() {
        if ( !isAdded() ) return;

        DialogUtils.showConfirmationDialog(
                getActivity(),
                getString(R.string.dialog_title_info),
                getString(R.string.dialog_message_confirm_add_to_load_list),
                getString(R.string.button_yes),
                getString(R.string.button_no),
                addToLoadListDialogCb
                );
    }

    private IConfirmDialogListener addToLoadListDialogCb = new IConfirmDialogListener() {
        @Override
        public void onYesPress() {
            // The selection is read again when Yes is pressed, not captured at submit time, so it
            // reflects the adapter's state at that moment.
            List<AssociatePackageDataModel> selectedPackages = adapter.getSelectedPackages();
            CreateAssociateLoadListTask task = new CreateAssociateLoadListTask();
            task.execute(selectedPackages);
        }

        @Override
        public void onNoPress() { }
    };

    /**
     * onPreExecute runs on the UI thread and shows progress. doInBackground only builds the
     * request, and the result comes back on createAssocLoadListCb.
     */
    private class CreateAssociateLoadListTask extends AsyncTask<List<AssociatePackageDataModel>, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(getString(R.string.label_loader_creating_load_list));
        }

        @Override
        protected Void doInBackground(List<AssociatePackageDataModel>... params) {
            AppData appData = AppData.getInstance();
            // The vehicle id is optional. When AppData holds none, null is passed to the API
            // instead of a number string.
            Long vehicle_id = appData.getVehicle_id();
            String vehicle_idStr = null;
            if ( vehicle_id != null ) {
                vehicle_idStr = Long.toString(vehicle_id);
            }
            String delivery_date = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");
            UserData userData = UserDataUtils.getUserData(getContext());
            api.createAssociateLoadList(
                    Long.toString(userData.driver_id),
                    vehicle_idStr,
                    delivery_date,
                    Long.toString(userData.operating_location_id),
                    params[0],
                    createAssocLoadListCb);

            return null;
        }
    }

    /**
     * Neither branch inspects the response body. A reply of any kind triggers a fresh fetch, whose
     * callback hides the progress started by the create task.
     */
    private Callback<CreateAssociateLoadListResponse> createAssocLoadListCb = new Callback<CreateAssociateLoadListResponse>() {
        @Override
        public void onResponse(Call<CreateAssociateLoadListResponse> call, Response<CreateAssociateLoadListResponse> response) {
            Log.d(TAG, "createAssocLoadListCb onResponse");

            if ( isAdded() ) {
                getAssociatePackages();
            }
        }

        @Override
        public void onFailure(Call<CreateAssociateLoadListResponse> call, Throwable t) {
            Log.d(TAG, "createAssocLoadListCb onResponse");

            // Progress is hidden before the refetch, which then shows its own loader until
            // getAssociatePackagesCb hides it.
            if ( isAdded() ) {
                hideProgress();
                getAssociatePackages();
            }
        }
    };
}
