/*
 * Lets a driver check a vehicle out by typing its id and mileage, or check the current vehicle
 * back in, picking the mode by whether AppData holds a vehicle id. Each resume fetches the vehicle
 * list into a map keyed by vehicle id. Validation and the mileage hint both read that map, so
 * mileage becomes optional for vehicles flagged temporary. Done validates and then sends a
 * check-in or check-out request. A successful check-out stores the id, saves the returned
 * checklist, fetches the vehicle profile and then swaps in the checklist fragment, while a
 * successful check-in clears the vehicle state and goes back.
 */
package com.lantetor.sprintdrive.views.tablet.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CheckInVehicleResponse;
import com.lantetor.sprintdrive.api.CheckOutVehicleResponse;
import com.lantetor.sprintdrive.api.GetVehicleListResponse;
import com.lantetor.sprintdrive.api.GetVehicleProfileResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.VehicleProfileModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.dialogs.DialogUtils;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TabletVehicleInputFragment extends BaseFragment {
    public static final String TAG = TabletVehicleInputFragment.class.getSimpleName();

    /**
     * Shared singleton; a non-null vehicle id puts every branch in this fragment into check-in
     * mode, and null puts it into check-out mode.
     */
    private AppData appData;
    private EditText etVehicleId;
    private EditText etMileage;
    private TextView tvVehicleId;
    /**
     * Keyed by the server's vehicle_id string, and looked up with the typed text or Long.toString
     * of the stored id, so keys must match exactly: typing "042" will not find a vehicle stored as
     * "42".
     */
    private Map<String, VehicleProfileModel> vehicles;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appData = AppData.getInstance();
        // Starts empty, so any lookup made before the list arrives returns null and mileage stays
        // required.
        vehicles = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tablet_vehicle_input, null);

        tvVehicleId = (TextView)v.findViewById(R.id.tvVehicleId);
        etVehicleId = (EditText)v.findViewById(R.id.etVehicleId);
        // Every edit of the id field re-evaluates the mileage hint against the vehicle map.
        etVehicleId.addTextChangedListener(textWatcher);
        etMileage = (EditText)v.findViewById(R.id.etMileage);

        Button btnCancel = (Button)v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button)v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check-in uses the id already stored in AppData; check-out uses the id typed into
                // the field.
                if (areFieldsOk()) {
                    if (appData.getVehicle_id() != null) {
                        checkInVehicle();
                    }
                    else
                    {
                        checkOutVehicle();
                    }
                }
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{tvVehicleId, etVehicleId, etMileage},
                new TextView[]{btnCancel, btnDone},
                new TextView[]{});

        // Shows either the fixed id label (check-in) or the editable id field (check-out), using
        // the mode at view creation.
        renderUI();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // The drawer toggle is disabled while this screen is in the foreground, and onStop turns
        // it back on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();

        if (appData.getVehicle_id() != null) {
            actionBar.setTitle(
                    getTitleWithCustomFont(getString(R.string.label_dashboard_title_check_in)));
        } else {
            actionBar.setTitle(
                    getTitleWithCustomFont(getString(R.string.label_dashboard_title_check_out)));
        }

        // Refetched on every resume, so the temporary-vehicle lookups use the server's list as of
        // the last return to the foreground.
        syncVehicles();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        Log.d(TAG, "onStop");

        super.onStop();
    }

    /**
     * Shows an alert and returns false on the first rule broken: in check-out mode an id must be
     * typed; mileage must be typed unless the id matches a listed vehicle whose temporary_vehicle
     * is "1", ignoring case.
     */
    private boolean areFieldsOk() {
        if (appData.getVehicle_id() == null) {
          if (etVehicleId.getText().toString().length() == 0) {
              DialogUtils.displayAlert(getActivity(),
                      getString(R.string.dialog_title_error),
                      getString(R.string.error_message_dashboard_vehicle_input_no_vehicle_id),
                      getString(R.string.button_ok),
                      null);

              return false;
          }
        }

        // Resolves the id the same way renderMileageInput does, so the hint and the validation
        // agree on which vehicle is meant.
        String vehicle_id;
        if (appData.getVehicle_id() != null) {
            vehicle_id = Long.toString(appData.getVehicle_id());
        }
        else {
            vehicle_id = etVehicleId.getText().toString();
        }

        // Temporary vehicles don't require a mileage value
        if (vehicle_id != null) {
            if (vehicle_id.length() > 0) {
                VehicleProfileModel vehicleProfile = vehicles.get(vehicle_id);
                if (vehicleProfile != null) {
                    // Only the value "1" exempts a vehicle; ids that are absent from the map fall
                    // through to the mileage check below.
                    if (vehicleProfile.temporary_vehicle.equalsIgnoreCase("1")) {
                        return true;
                    }
                }
            }
        }

        // Example: id "17" is not in the map and mileage is empty, so an alert is shown and false
        // is returned.
        if (etMileage.getText().toString().length() == 0) {
            DialogUtils.displayAlert(getActivity(),
                    getString(R.string.dialog_title_error),
                    getString(R.string.error_message_dashboard_vehicle_input_no_mileage),
                    getString(R.string.button_ok),
                    null);

            return false;
        }

        return true;
    }

    private void renderUI() {
        if (appData.getVehicle_id() != null) {
            tvVehicleId.setVisibility(View.VISIBLE);
            etVehicleId.setVisibility(View.GONE);
            // Example: the label followed by a space and 42 when AppData holds vehicle 42.
            tvVehicleId.setText(getString(R.string.label_dashboard_vehicle_input_vehicle_id) +
                    " " + appData.getVehicle_id());
        } else {
            tvVehicleId.setVisibility(View.GONE);
            etVehicleId.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the id watcher and after the vehicle list arrives, so the hint follows both
     * typing and fresh data.
     */
    private void renderMileageInput() {
        String vehicle_id;
        if (appData.getVehicle_id() != null) {
            vehicle_id = Long.toString(appData.getVehicle_id());
        }
        else {
            vehicle_id = etVehicleId.getText().toString();
        }

        // Resets to the required hint first, so switching from a temporary id to another id
        // restores it.
        etMileage.setHint(getString(R.string.label_dashboard_vehicle_input_hint_mileage));
        if (vehicle_id != null) {
            Log.d(TAG, "vehicle_id=" + vehicle_id);

            if (vehicle_id.length() > 0) {
                VehicleProfileModel vehicleProfile = vehicles.get(vehicle_id);
                if (vehicleProfile != null) {
                    Log.d(TAG, "vehicleProfile.temporary_vehicle=" + vehicleProfile.temporary_vehicle);

                    if (vehicleProfile.temporary_vehicle.equalsIgnoreCase("1")) {
                        etMileage.setHint(getString(R.string.label_dashboard_vehicle_input_hint_mileage_optional));
                    }
                }
            }
        }
    }

    private void syncVehicles() {
        // Progress is hidden by the list callback on response or failure, unless the fragment was
        // paused or detached by then.
        showProgress(getString(R.string.label_loader_get_vehicle_list));

        SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
        api.getVehicleList(getVehicleListResponseCb);
    }

    // Falls back to a mileage of 1 when nothing was entered
    private long getFormattedMileage() {
        String formattedMileageStr = "1";
        String mileageStr = etMileage.getText().toString();
        if (mileageStr.length() > 0) {
            formattedMileageStr = mileageStr;
        }

        // Example: empty input sends 1, and "250" sends 250; a temporary vehicle submitted without
        // mileage therefore reports 1.
        return Long.parseLong(formattedMileageStr);
    }

    private void checkInVehicle() {
        showProgress(getString(R.string.label_loader_checking_in_vehicle));

        // Dereferences the driver profile chain without checks, so AppData must already hold a
        // driver profile.
        Long driver_id = appData.getDriver_profile().driver_info.driver_id;
        Long vehicle_id = appData.getVehicle_id();
        Long mileage = getFormattedMileage();
        // This screen always sends empty notes.
        String vehicle_notes = "";

        SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
        api.checkInVehicle(driver_id, vehicle_id, mileage, vehicle_notes, checkInCallback);
    }

    private void checkOutVehicle() {
        showProgress(getString(R.string.label_loader_checking_out_vehicle));

        Long driver_id = appData.getDriver_profile().driver_info.driver_id;
        // areFieldsOk has already required this field to be non-empty in check-out mode.
        Long vehicle_id = Long.parseLong(etVehicleId.getText().toString());
        Long mileage = getFormattedMileage();
        String vehicle_notes = "";

        SprintDriveDb db = SprintDriveDb.getInstance(getContext());
        // Drops any cached checklist before the request; the success callback stores the checklist
        // returned for the new vehicle.
        db.deleteVehicleChecklistCache();

        SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getActivity());
        api.checkOutVehicle(driver_id, vehicle_id, mileage, vehicle_notes, checkOutCallback);
    }

    private Callback<CheckInVehicleResponse> checkInCallback =
            new Callback<CheckInVehicleResponse>() {
                @Override
                public void onResponse(Call<CheckInVehicleResponse> call,
                                       Response<CheckInVehicleResponse> response)
                {
                    // Results arriving while paused or detached are ignored, because hiding
                    // progress, dialogs and getActivity need a live fragment; the progress
                    // indicator is left as it was.
                    if(isPaused) {
                        return;
                    }

                    if(!isAdded()) {
                        return;
                    }

                    hideProgress();

                    CheckInVehicleResponse body = response.body();
                    if (body != null) {
                        if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            // Clearing the id flips later visits to check-out mode; the checklist
                            // is marked done and the last checklist value cleared before leaving
                            // the screen.
                            appData.setVehicle_id(null);
                            appData.setVehicle_profile(null);
                            appData.setVehicleChecklistDone(true);

                            AppSettingsModel appSettings = AppSettingsModel.getInstance(getContext());
                            appSettings.setLastVehicleChecklistValue(null);

                            getActivity().onBackPressed();
                        }
                        else {
                            showError(body.error_message);
                        }
                    }
                    else {
                        showError(getString(R.string.error_message_default));
                    }
                }

                @Override
                public void onFailure(Call<CheckInVehicleResponse> call, Throwable t)
                {
                    if(isPaused) {
                        return;
                    }

                    if(!isAdded()) {
                        return;
                    }

                    hideProgress();

                    // UnknownHostException, meaning the host name could not be resolved, gets the
                    // connection message; every other failure gets the generic one.
                    if (t instanceof UnknownHostException) {
                        showError(getString(R.string.error_message_connection_default));
                    } else {
                        showError(getString(R.string.error_message_default));
                    }
                }
            };

    private Callback<CheckOutVehicleResponse> checkOutCallback =
            new Callback<CheckOutVehicleResponse>() {
                @Override
                public void onResponse(Call<CheckOutVehicleResponse> call,
                                       Response<CheckOutVehicleResponse> response)
                {
                    if(isPaused) {
                        return;
                    }

                    if(!isAdded()) {
                        return;
                    }

                    // On success the progress is not hidden, because a second request follows and
                    // reuses the indicator with a new label.
                    CheckOutVehicleResponse body = response.body();
                    if (body != null) {
                        if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            // Reads the id again from the text field when the response arrives,
                            // then uses the stored value for the profile request.
                            appData.setVehicle_id(Long.parseLong(etVehicleId.getText().toString()));
                            SprintDriveDb db = SprintDriveDb.getInstance(getContext());
                            // Persists the checklist that came with the check-out response,
                            // replacing the cache cleared before the request.
                            db.saveVehicleChecklist(body.vehicle_type_checklist);

                            showProgress(getString(R.string.label_loader_getting_vehicle_profile));

                            SprintDriveAPIWrapper api = new SprintDriveAPIWrapper(getContext());
                            api.getVehicleProfile(appData.getVehicle_id(),
                                    getVehicleProfileResponseCb);
                        } else {
                            hideProgress();
                            showError(response.body().error_message);
                        }
                    }
                    else {
                        hideProgress();
                        showError(getString(R.string.error_message_default));
                    }
                }

                @Override
                public void onFailure(Call<CheckOutVehicleResponse> call, Throwable t)
                {
                    if(isPaused) {
                        return;
                    }

                    // Unlike the other callbacks, this one checks only isPaused before hiding
                    // progress and showing the error.
                    hideProgress();

                    if (t instanceof UnknownHostException) {
                        showError(getString(R.string.error_message_connection_default));
                    } else {
                        showError(getString(R.string.error_message_default));
                    }
                }
            };

    private Callback<GetVehicleProfileResponse> getVehicleProfileResponseCb =
            new Callback<GetVehicleProfileResponse>() {
                @Override
                public void onResponse(Call<GetVehicleProfileResponse> call,
                                       Response<GetVehicleProfileResponse> response) {

                    // Checks only isAdded, so this response is still handled while the fragment is
                    // paused.
                    if(!isAdded()) {
                        return;
                    }

                    hideProgress();

                    // Cleared before the body is inspected, so any error path leaves no stale
                    // profile behind.
                    appData.setVehicle_profile(null);

                    GetVehicleProfileResponse body = response.body();

                    if (body != null) {
                        if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                            appData.setVehicle_profile(body.vehicle_profile);

                            // Only after the profile is stored does the checklist fragment replace
                            // the top fragment in mainContent.
                            TabletVehicleChecklistFragment vehicleChecklistFragment =
                                    new TabletVehicleChecklistFragment();

                            ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                                    vehicleChecklistFragment, R.id.mainContent,
                                    TabletVehicleChecklistFragment.TAG);
                        } else {
                            showError(body.error_message);
                        }
                    } else {
                        showError(getString(R.string.error_message_default));
                    }
                }

                @Override
                public void onFailure(Call<GetVehicleProfileResponse> call, Throwable t) {
                    if(!isAdded()) {
                        return;
                    }

                    hideProgress();
                    if(t instanceof UnknownHostException) {
                        showError(getString(R.string.error_message_connection_default));
                    } else {
                        showError(getString(R.string.error_message_default));
                    }

                }
            };

    /**
     * Only afterTextChanged acts; the other two callbacks are required by the interface.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after each change to the vehicle id text.
            renderMileageInput();
        }
    };

    private Callback<GetVehicleListResponse> getVehicleListResponseCb =
            new Callback<GetVehicleListResponse>() {
                @Override
                public void onResponse(Call<GetVehicleListResponse> call,
                                       Response<GetVehicleListResponse> response)
                {
                    if(isPaused) {
                        return;
                    }

                    if(!isAdded()) {
                        return;
                    }

                    Log.d(TAG, "syncVehicles onResponse");

                    // Replaced before the body is read, so a null body empties the map and makes
                    // mileage required for every id.
                    vehicles = new HashMap<>();

                    GetVehicleListResponse body = response.body();
                    if (body != null) {
                        List<VehicleProfileModel> vehicle_profiles = body.vehicle_profile;
                        // Null entries are skipped; if two profiles share a vehicle_id, the later
                        // one overwrites the earlier.
                        for (VehicleProfileModel vehicleProfileModel : vehicle_profiles) {
                            if (vehicleProfileModel != null) {
                                vehicles.put(vehicleProfileModel.vehicle_id, vehicleProfileModel);
                            }
                        }
                    }

                    hideProgress();

                    // The typed id may now match a temporary vehicle, so the hint is recomputed
                    // with the new map.
                    renderMileageInput();
                }

                @Override
                public void onFailure(Call<GetVehicleListResponse> call, Throwable t)
                {
                    if(isPaused) {
                        return;
                    }

                    if(!isAdded()) {
                        return;
                    }


                    // On failure the map keeps whatever the previous sync produced, or stays empty
                    // if none succeeded.
                    Log.d(TAG, "syncVehicles onFailure=" + t.getLocalizedMessage());

                    hideProgress();
                }
            };
}
