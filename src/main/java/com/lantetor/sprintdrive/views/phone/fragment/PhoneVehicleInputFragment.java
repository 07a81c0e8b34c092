/*
 * Checks a vehicle out or in for the driver held in the shared AppData singleton. Whether AppData
 * holds a vehicle id picks the mode, both when the view is built and on each Done click. Every
 * resume reloads the vehicle list into a map keyed by vehicle_id. That map decides whether the
 * current id is temporary, which sets the mileage hint and whether mileage is required. Check-out
 * is a chain: clear the cached checklist, check out, store the returned checklist, fetch the
 * profile, then replace this fragment with the checklist. Each callback checks isAdded, and most
 * also check isPaused. A check-in that succeeds while paused is finished on the next resume.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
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
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Phone screen for checking a vehicle out or in, as on the tablet: with a vehicle held in AppData
 * it checks that one in, otherwise it checks out the typed id, fetches its profile and goes on to
 * the vehicle checklist. Temporary vehicles need no mileage.
 */
public class PhoneVehicleInputFragment extends BaseFragment {
    public static final String TAG = PhoneVehicleInputFragment.class.getSimpleName();

    /**
     * Shared across screens: whether its vehicle id is null chooses check-in or check-out
     * throughout this fragment.
     */
    private AppData appData;
    private EditText etVehicleId;
    private EditText etMileage;
    /**
     * Read-only label that replaces the id field when a vehicle is already held.
     */
    private TextView tvVehicleId;
    /**
     * Keyed by vehicle_id text and rebuilt on each vehicle list reply. Until that reply arrives
     * the map is empty, so every id counts as non-temporary and mileage is required.
     */
    private Map<String, VehicleProfileModel> vehicles = new HashMap<>();
    /**
     * Set when a check-in succeeds while paused; onResume clears it and leaves the screen.
     */
    private boolean checkedInWhilePaused;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData = AppData.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_vehicle_input, null);

        tvVehicleId = (TextView) v.findViewById(R.id.tvVehicleId);
        etVehicleId = (EditText) v.findViewById(R.id.etVehicleId);
        etVehicleId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The lookup runs again on every edit, so the hint follows the typed id. For
                // example, "12" may be unknown while "123" is a temporary vehicle.
                renderMileageInput();
            }
        });
        etMileage = (EditText) v.findViewById(R.id.etMileage);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel behaves like Back, so the host activity decides where to go.
                getActivity().onBackPressed();
            }
        });

        Button btnDone = (Button) v.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs first, then the mode is read at click time, so a vehicle taken
                // into AppData after the view was built is checked in.
                if (areFieldsOk()) {
                    if (appData.getVehicle_id() != null) {
                        checkInVehicle();
                    } else {
                        checkOutVehicle();
                    }
                }
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{tvVehicleId, etVehicleId, etMileage},
                new TextView[]{btnCancel, btnDone}, new TextView[]{});

        // The mode shown in the layout is fixed when the view is built; onResume sets the matching
        // title.
        if (appData.getVehicle_id() != null) {
            tvVehicleId.setVisibility(View.VISIBLE);
            etVehicleId.setVisibility(View.GONE);
            tvVehicleId.setText(getString(R.string.label_dashboard_vehicle_input_vehicle_id) + " " + appData.getVehicle_id());
        } else {
            tvVehicleId.setVisibility(View.GONE);
            etVehicleId.setVisibility(View.VISIBLE);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A check-in that finished while paused leaves the screen only once it is visible again.
        // The return skips the title and the list reload for a screen that is closing.
        if (checkedInWhilePaused) {
            checkedInWhilePaused = false;
            getActivity().onBackPressed();
            return;
        }
        // Turned off while this screen is shown; onStop turns it back on.
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(appData.getVehicle_id() != null
                ? R.string.label_dashboard_title_check_in : R.string.label_dashboard_title_check_out)));

        // The list is fetched on every resume; the old map stays in use until the reply replaces
        // it.
        showProgress(getString(R.string.label_loader_get_vehicle_list));
        new SprintDriveAPIWrapper(getActivity()).getVehicleList(getVehicleListResponseCb);
    }

    @Override
    public void onStop() {
        // Restores the indicator that onResume turned off.
        setActionBarDrawerToggleIndicatorEnabled(true);
        super.onStop();
    }

    private String getVehicleIdText() {
        // In check-in mode the held id is turned into decimal text, such as 42 to "42", for the
        // map lookup; otherwise the typed text is used as is.
        return appData.getVehicle_id() != null
                ? Long.toString(appData.getVehicle_id()) : etVehicleId.getText().toString();
    }

    private boolean isTemporaryVehicle() {
        VehicleProfileModel vehicleProfile = vehicles.get(getVehicleIdText());
        // Only a known vehicle whose temporary_vehicle is "1" counts as temporary, so an id
        // missing from the list always needs mileage.
        return vehicleProfile != null && "1".equalsIgnoreCase(vehicleProfile.temporary_vehicle);
    }

    private boolean areFieldsOk() {
        // An id is needed only in check-out mode. Only emptiness is checked here; checkOutVehicle
        // parses the number.
        if (appData.getVehicle_id() == null && etVehicleId.getText().toString().length() == 0) {
            showAlert(R.string.error_message_dashboard_vehicle_input_no_vehicle_id);
            return false;
        }
        // The temporary check goes through the same lookup as the hint, so the rule and the hint
        // agree.
        if (!isTemporaryVehicle() && etMileage.getText().toString().length() == 0) {
            showAlert(R.string.error_message_dashboard_vehicle_input_no_mileage);
            return false;
        }
        return true;
    }

    private void showAlert(int messageId) {
        DialogUtils.displayAlert(getActivity(), getString(R.string.dialog_title_error),
                getString(messageId), getString(R.string.button_ok), null);
    }

    private void renderMileageInput() {
        // Only the hint changes; any mileage already typed is kept.
        etMileage.setHint(getString(isTemporaryVehicle()
                ? R.string.label_dashboard_vehicle_input_hint_mileage_optional
                : R.string.label_dashboard_vehicle_input_hint_mileage));
    }

    // An empty mileage (temporary vehicles) is sent as 1.
    private long getFormattedMileage() {
        String mileageStr = etMileage.getText().toString();
        // For example, "1500" is sent as 1500 and an empty field as 1.
        return Long.parseLong(mileageStr.length() > 0 ? mileageStr : "1");
    }

    private void checkInVehicle() {
        // The progress shown here is hidden by checkInCallback.
        showProgress(getString(R.string.label_loader_checking_in_vehicle));
        new SprintDriveAPIWrapper(getActivity()).checkInVehicle(
                appData.getDriver_profile().driver_info.driver_id, appData.getVehicle_id(),
                getFormattedMileage(), "", checkInCallback);
    }

    private void checkOutVehicle() {
        Long vehicle_id;
        try {
            // The id is parsed before any cache or network work, so text such as "12a" only shows
            // the missing-id alert and changes nothing.
            vehicle_id = Long.parseLong(etVehicleId.getText().toString());
        } catch (NumberFormatException e) {
            showAlert(R.string.error_message_dashboard_vehicle_input_no_vehicle_id);
            return;
        }
        showProgress(getString(R.string.label_loader_checking_out_vehicle));
        // The cached checklist is cleared before the request. On success the callback stores the
        // new one; on failure the cache stays empty.
        SprintDriveDb.getInstance(getContext()).deleteVehicleChecklistCache();
        new SprintDriveAPIWrapper(getActivity()).checkOutVehicle(
                appData.getDriver_profile().driver_info.driver_id, vehicle_id,
                getFormattedMileage(), "", checkOutCallback);
    }

    private void showFailure(Throwable t) {
        // UnknownHostException gets the connection message; every other failure gets the default
        // message.
        showError(getString(t instanceof UnknownHostException
                ? R.string.error_message_connection_default : R.string.error_message_default));
    }

    private Callback<CheckInVehicleResponse> checkInCallback = new Callback<CheckInVehicleResponse>() {
        @Override
        public void onResponse(Call<CheckInVehicleResponse> call, Response<CheckInVehicleResponse> response) {
            // Replies can arrive after the fragment is detached, when getString and getActivity
            // could not be used.
            if (!isAdded()) {
                return;
            }
            // Progress is hidden even while paused, so no loader stays on screen when the user
            // returns.
            hideProgress();
            CheckInVehicleResponse body = response.body();
            if (body == null) {
                if (!isPaused) {
                    showError(getString(R.string.error_message_default));
                }
            } else if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                // On success the held vehicle, its profile and the stored last checklist value are
                // cleared and the checklist is marked done, so the next visit opens in check-out
                // mode.
                appData.setVehicle_id(null);
                appData.setVehicle_profile(null);
                appData.setVehicleChecklistDone(true);
                AppSettingsModel.getInstance(getContext()).setLastVehicleChecklistValue(null);
                // While paused, leaving is deferred to onResume through the flag.
                if (isPaused) {
                    checkedInWhilePaused = true;
                } else {
                    getActivity().onBackPressed();
                }
            } else if (!isPaused) {
                showError(body.error_message);
            }
        }

        @Override
        public void onFailure(Call<CheckInVehicleResponse> call, Throwable t) {
            // Failures that arrive while paused or detached are ignored.
            if (isPaused || !isAdded()) {
                return;
            }
            hideProgress();
            showFailure(t);
        }
    };

    private Callback<CheckOutVehicleResponse> checkOutCallback = new Callback<CheckOutVehicleResponse>() {
        @Override
        public void onResponse(Call<CheckOutVehicleResponse> call, Response<CheckOutVehicleResponse> response) {
            if (!isAdded()) {
                return;
            }
            // On success the progress stays up because the profile request follows; every other
            // branch hides it.
            CheckOutVehicleResponse body = response.body();
            if (body == null) {
                hideProgress();
                if (!isPaused) {
                    showError(getString(R.string.error_message_default));
                }
            } else if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                // Taking the id into AppData switches the whole screen to check-in mode from here
                // on, whatever the profile fetch returns.
                appData.setVehicle_id(Long.parseLong(etVehicleId.getText().toString()));
                // Stores the checklist from the reply in place of the cache cleared before the
                // request.
                SprintDriveDb.getInstance(getContext()).saveVehicleChecklist(body.vehicle_type_checklist);
                showProgress(getString(R.string.label_loader_getting_vehicle_profile));
                // Second request of the chain, for the id just held; only the loader text changes.
                new SprintDriveAPIWrapper(getContext()).getVehicleProfile(appData.getVehicle_id(),
                        getVehicleProfileResponseCb);
            } else {
                hideProgress();
                if (!isPaused) {
                    showError(body.error_message);
                }
            }
        }

        @Override
        public void onFailure(Call<CheckOutVehicleResponse> call, Throwable t) {
            if (isPaused || !isAdded()) {
                return;
            }
            hideProgress();
            showFailure(t);
        }
    };

    private Callback<GetVehicleProfileResponse> getVehicleProfileResponseCb = new Callback<GetVehicleProfileResponse>() {
        @Override
        public void onResponse(Call<GetVehicleProfileResponse> call, Response<GetVehicleProfileResponse> response) {
            if (!isAdded()) {
                return;
            }
            hideProgress();
            // The profile is cleared first, so a failed fetch leaves no profile held. The replies
            // here show errors even while paused.
            appData.setVehicle_profile(null);
            GetVehicleProfileResponse body = response.body();
            if (body == null) {
                showError(getString(R.string.error_message_default));
            } else if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                // On success the profile is held and this fragment is swapped for the checklist in
                // the same container.
                appData.setVehicle_profile(body.vehicle_profile);
                ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                        new PhoneVehicleChecklistFragment(), R.id.mainContent, PhoneVehicleChecklistFragment.TAG);
            } else {
                // The vehicle id stays held after a failed profile fetch, so the next Done click
                // takes the check-in path.
                showError(body.error_message);
            }
        }

        @Override
        public void onFailure(Call<GetVehicleProfileResponse> call, Throwable t) {
            if (!isAdded()) {
                return;
            }
            hideProgress();
            showFailure(t);
        }
    };

    private Callback<GetVehicleListResponse> getVehicleListResponseCb = new Callback<GetVehicleListResponse>() {
        @Override
        public void onResponse(Call<GetVehicleListResponse> call, Response<GetVehicleListResponse> response) {
            // Replies that arrive while paused are dropped; the next onResume fetches the list
            // again.
            if (isPaused || !isAdded()) {
                return;
            }
            // A new map is built each time, so vehicles gone from the server drop out of it.
            vehicles = new HashMap<>();
            GetVehicleListResponse body = response.body();
            if (body != null && body.vehicle_profile != null) {
                for (VehicleProfileModel vehicleProfile : body.vehicle_profile) {
                    if (vehicleProfile != null) {
                        // Null entries are skipped; for a repeated vehicle_id the later entry
                        // wins.
                        vehicles.put(vehicleProfile.vehicle_id, vehicleProfile);
                    }
                }
            }
            hideProgress();
            // The hint is redrawn because the current id may now be known or temporary.
            renderMileageInput();
        }

        @Override
        public void onFailure(Call<GetVehicleListResponse> call, Throwable t) {
            if (isPaused || !isAdded()) {
                return;
            }
            // On failure the earlier map and hint stay as they were.
            hideProgress();
        }
    };
}
