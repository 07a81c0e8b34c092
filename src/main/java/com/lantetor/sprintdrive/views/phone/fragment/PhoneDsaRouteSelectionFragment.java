/*
 * Lists the routes for the signed-in driver and the current vehicle on today's date, and lets the
 * driver make one of them the current route. onCreate builds the API wrapper and the list adapter.
 * Every onStart sets the title and requests the routes, and the Retrofit callback fills the
 * adapter. Tapping a route row that isn't already current asks for confirmation, then an
 * AssignLoadSyncManager assigns that route's vehicle load list. On success the adapter's current
 * route code is refreshed and the activity switches to the sprint list tab. A progress indicator
 * is shown before each request and hidden when the request finishes or fails.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetAntechRoutesResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.AssignLoadSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IAssignLoadSyncManagerCallback;
import com.lantetor.sprintdrive.models.AntechRouteData;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.FragmentUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;
import com.lantetor.sprintdrive.views.dialogs.IConfirmDialogListener;
import com.lantetor.sprintdrive.views.phone.ITabbedPhoneView;
import com.lantetor.sprintdrive.views.phone.MainMenuTab;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneDsaRouteSelectionFragmentAdapter;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaRouteSelectionFragment extends BaseFragment {
    public static final String TAG = PhoneDsaRouteSelectionFragment.class.getSimpleName();

    private SprintDriveAPIWrapper api;
    /**
     * Created once in onCreate, so routes already loaded stay in the adapter when the view is
     * rebuilt and re-attached in onCreateView.
     */
    private PhoneDsaRouteSelectionFragmentAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = SprintDriveAPIWrapper.getInstance(getContext());
        adapter = new PhoneDsaRouteSelectionFragmentAdapter(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_route_selection, null);
        ListView lv = (ListView) v.findViewById(R.id.listView);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks that arrive after detach are dropped, because the selection needs the
                // context and string resources.
                if (!isAdded()) return;
                selectCurrentRoute(position);
            }
        });

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_route_selection)));

        // Routes are fetched again on every start, for example each time the fragment returns to
        // the foreground.
        getAntechRoutes();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void selectCurrentRoute(int position) {
        PhoneDsaRouteSelectionFragmentAdapter.ListItemData item =
                (PhoneDsaRouteSelectionFragmentAdapter.ListItemData) adapter.getItem(position);
        // Only rows of the ROUTE type react to a tap; rows of any other type do nothing.
        if (item.type == PhoneDsaRouteSelectionFragmentAdapter.RowType.ROUTE) {
            final AntechRouteData route = item.route;
            // confirm user choice
            String current_route_code = AppStateUtils.getRouteCode(getContext());
            // The comparison ignores case, so a stored code "ab12" and a tapped "AB12" count as
            // the same route; a toast is shown and no dialog opens.
            if (current_route_code != null &&
                    current_route_code.equalsIgnoreCase(route.route_code)) {
                showToast(getString(R.string.error_message_already_current_route));
                return;
            }
            String format = getString(R.string.format_select_current_route);
            String message = String.format(Locale.getDefault(), format, route.route_code);
            DialogUtils.showConfirmationDialog(
                    getActivity(),
                    getString(R.string.dialog_title_info),
                    message,
                    getString(R.string.button_yes),
                    getString(R.string.button_no),
                    new IConfirmDialogListener() {
                        // Holds the route passed in through setRoute, which returns the listener
                        // itself so it can be built and filled in one expression; it refers to the
                        // same object as the outer local of the same name.
                        private AntechRouteData route;

                        public IConfirmDialogListener setRoute(AntechRouteData route) {
                            this.route = route;
                            return this;
                        }

                        @Override
                        public void onYesPress() {
                            setCurrentRoute(route);
                        }

                        @Override
                        public void onNoPress() {

                        }
                    }.setRoute(route)
            );
        }
    }

    private void setCurrentRoute(AntechRouteData route) {
        // The dialog answer can come after the fragment is detached, and the code below needs
        // getString and getContext.
        if (!isAdded()) return;
        Log.d(TAG, String.format("setCurrentRoute route=(%s, %s)", route.route_code, route.vehicle_load_list_id));
        showProgress(getString(R.string.label_loader_setting_route));
        // The manager receives only the chosen route's load list id and reports through
        // assignLoadSyncManagerCb; start begins the assignment.
        AssignLoadSyncManager assignLoadSyncManager = new AssignLoadSyncManager(
                getContext(),
                route.vehicle_load_list_id,
                assignLoadSyncManagerCb
        );
        assignLoadSyncManager.start();
    }

    /**
     * Receives the result of an assignment; both outcomes hide the progress indicator, and only
     * success changes the list and the tab.
     */
    private IAssignLoadSyncManagerCallback assignLoadSyncManagerCb = new IAssignLoadSyncManagerCallback() {
        @Override
        public void showMessage(String message) {

        }

        @Override
        public void onAssignLoadFinished() {
            hideProgress();
            Log.d(TAG, "assignLoadSyncManagerCb onAssignLoadFinished");
            // The route code is read again from AppStateUtils, so the adapter can mark whichever
            // route the stored state now names as current.
            adapter.setCurrent_route_code(AppStateUtils.getRouteCode(getContext()));
            // The adapter refresh and the tab switch go through FragmentUtils.runOnUiThread,
            // because list notifications and tab changes belong on the main thread.
            FragmentUtils.runOnUiThread(PhoneDsaRouteSelectionFragment.this, new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                    openRoute();
                }
            });
        }

        @Override
        public void onAssignLoadFailed(String error_message) {
            hideProgress();
            Log.d(TAG, "assignLoadSyncManagerCb onAssignLoadFailed");
            showToast(error_message);
        }
    };

    /**
     * Returns without showing progress or sending a request when there is no user data or no
     * vehicle id; the list keeps whatever it showed before.
     */
    private void getAntechRoutes() {
        AppData appData = AppData.getInstance();
        UserData userData = UserDataUtils.getUserData(getContext());
        if (userData == null) return;
        if (appData.getVehicle_id() == null) return;
        showProgress(getString(R.string.label_loader_getting_routes));
        // Today's date in the device's default time zone, written as year-month-day with dashes,
        // so near midnight the date follows the local clock.
        String load_date = DateUtils.millisDateToString(
                TimeZone.getDefault(),
                System.currentTimeMillis(),
                "yyyy-MM-dd"
        );
        // Driver and vehicle ids are sent as decimal strings.
        api.getAntechRoutes(Long.toString(userData.driver_id), Long.toString(appData.getVehicle_id()),
                load_date,
                getAntechRoutesCb);
    }

    /**
     * Handles the routes reply; progress is hidden first on both paths.
     */
    private Callback<GetAntechRoutesResponse> getAntechRoutesCb = new Callback<GetAntechRoutesResponse>() {
        @Override
        public void onResponse(Call<GetAntechRoutesResponse> call, Response<GetAntechRoutesResponse> response) {
            hideProgress();
            Log.d(TAG, "getAntechRoutesCb onResponse");
            GetAntechRoutesResponse responseBody = response.body();
            if (responseBody != null) {
                // Any result other than the SUCCESS value, compared without regard to case, shows
                // the server's error message and leaves the old list in place.
                if (!responseBody.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    showToast(responseBody.error_message);
                    return;
                }

                // The route data is replaced in the adapter before the change is announced on the
                // UI thread.
                adapter.setRoutes(responseBody.load_lists);
                FragmentUtils.runOnUiThread(PhoneDsaRouteSelectionFragment.this, new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            } else if (isAdded()) {
                // Retrofit gives a null body for non-successful HTTP responses; the generic
                // connection message is shown only while the fragment is attached.
                showToast(getString(R.string.error_message_connection_default));
            }
        }

        @Override
        public void onFailure(Call<GetAntechRoutesResponse> call, Throwable t) {
            hideProgress();
            // getString below needs an attached fragment.
            if (!isAdded()) return;
            String error_message = getString(R.string.error_message_default);
            // An unknown-host failure is reported as a connection problem; every other failure
            // gets the default message.
            if (t instanceof UnknownHostException) {
                error_message = getString(R.string.error_message_connection_default);
            }
            showToast(error_message);
            Log.d(TAG, "getAntechRoutesCb onFailure");
        }
    };

    /**
     * Requires the hosting activity to implement ITabbedPhoneView.
     */
    private void openRoute() {
        ((ITabbedPhoneView) getActivity()).switchToTab(MainMenuTab.SPRINT_LIST);
    }
}
