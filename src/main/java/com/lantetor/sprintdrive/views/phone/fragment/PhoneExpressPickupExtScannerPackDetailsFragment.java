/*
 * Shows the package details from an express pickup response handed in by the scanner fragment.
 * From here it either picks up the package through ExpressPickupSyncManager or assigns the listed
 * load list to the checked-in vehicle. setExpressPickupResponse and setSubmenu must be called
 * before the fragment is shown, because onResume renders the response and then prepares the sprint
 * tag input. When the settings say to skip the RFID tag, the tag field is hidden and pickupPackage
 * is posted on a main-thread handler after the configured delay; onPause removes that post. A
 * successful sync replaces this screen with a new scanner main fragment for the next package.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.AssignLoadListResponse;
import com.lantetor.sprintdrive.api.ExpressPickupResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ExpressPickupSyncManager;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IExpressPickupSyncManagerCallback;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.EditTextUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Details screen handler of the External Scanner option under the
 * ExpressPickup menu. This prompts for the sprint tag (if required by the user
 * configuration).
 */
public class PhoneExpressPickupExtScannerPackDetailsFragment
        extends BaseFragment
        implements IExpressPickupSyncManagerCallback {
    public static final String TAG =
            PhoneExpressPickupExtScannerPackDetailsFragment.class
                    .getSimpleName();

    /**
     * Obtained in onCreate; used only for the assign load call.
     */
    private SprintDriveAPIWrapper api;

    /** Variable containing the flag to know if this is accessed from the
     * top-level menu or not. */
    private boolean submenu;

    private TextView tvVehicleIdValue;
    private TextView tvZoneIdValue;
    private TextView tvLoadListIdValue;
    private TextView tvSortOrderValue;

    /**
     * Hidden when the RFID tag is skipped; pickupPackage then ignores its text.
     */
    private EditText etSprintTag;

    // The response from the API
    private ExpressPickupResponse expressPickupResponse;

    /**
     * Copies a successful response into the labels and into packageId and vehicle_load_list_id,
     * which pickupPackage and assignLoad read later. Each label is first reset to default_string,
     * so a field missing from the response never leaves an earlier value showing. A null or
     * non-success response leaves the labels and fields as they were.
     */
    private Runnable renderExpressPickupRunnable = new Runnable() {
        @Override
        public void run() {
            if (expressPickupResponse != null) {
                if (expressPickupResponse.result.equalsIgnoreCase(
                        ResultType.SUCCESS.getValue())) {
                    Log.d(TAG, "expressPickupResponseCallback " +
                            "package_id=" + expressPickupResponse.package_id
                            + ", sort_order=" +
                            expressPickupResponse.sort_order);
                    // Kept as text because the sync manager receives the package ID as a String;
                    // for example 1234 becomes "1234".
                    packageId = Long.toString(expressPickupResponse.package_id);
                    tvVehicleIdValue.setText(getString(R.string.default_string));
                    tvZoneIdValue.setText(getString(R.string.default_string));
                    tvLoadListIdValue.setText(getString(R.string.default_string));
                    tvSortOrderValue.setText(getString(R.string.default_string));
                    // An empty vehicle_id is turned into null, so the field is either null or
                    // non-empty; in both of those cases the label keeps default_string.
                    vehicle_id = expressPickupResponse.vehicle_id;
                    if (vehicle_id != null) {
                        if (vehicle_id.length() > 0) {
                            tvVehicleIdValue.setText(vehicle_id);
                        } else {
                            vehicle_id = null;
                        }
                    }
                    // zone_number is an Integer, so a missing zone stays null and the label keeps
                    // the default.
                    Integer zone_number = expressPickupResponse.zone_number;
                    if (zone_number != null) {
                        tvZoneIdValue.setText(Integer.toString(zone_number));
                    }
                    // Stored even when empty; assignLoad and pickupPackage both treat null and
                    // empty the same way.
                    vehicle_load_list_id = expressPickupResponse.vehicle_load_list_id;
                    if (vehicle_load_list_id != null &&
                            vehicle_load_list_id.length() > 0) {
                        tvLoadListIdValue.setText(vehicle_load_list_id);
                    }
                    String sort_order = expressPickupResponse.sort_order;
                    if (sort_order != null && sort_order.length() > 0) {
                        tvSortOrderValue.setText(sort_order);
                    }
                }
            }
        }
    };

    /**
     * Done on the sprint tag field starts the pickup, the same as the Next Package button.
     */
    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        pickupPackage();
                        return true;
                    }
                    return false;
                }
            };

    /**
     * Filled from the response by renderExpressPickupRunnable. packageId and vehicle_load_list_id
     * feed pickupPackage, and the load list ID also feeds assignLoad, whose success callback
     * clears it.
     */
    private String vehicle_id;
    private String packageId;
    private String vehicle_load_list_id;

    /**
     * Bound to the main looper so the delayed pickup runs on the UI thread. Only
     * skipRfidPickupRunnable is posted on it, which lets onPause and renderInput cancel it by
     * reference.
     */
    private final Handler skipRfidHandler = new Handler(Looper.getMainLooper());

    private final Runnable skipRfidPickupRunnable = new Runnable() {
        @Override
        public void run() {
            pickupPackage();
        }
    };

    /**
     * The synchronization manager for the express pickup API
     */
    private ExpressPickupSyncManager expressPickupSyncManager;

    /**
     * Handles the assign load reply. Progress is hidden before the isPaused and isAdded checks, so
     * the loader is dismissed even when the result is dropped. On success the ID is stored both in
     * AppData and through AppStateUtils. It is then cleared here, so later pickups send a null
     * load list and a second assign shows the empty-ID toast.
     */
    private Callback<AssignLoadListResponse> assignLoadListResponseCallback =
            new Callback<AssignLoadListResponse>() {
                @Override
                public void onResponse(Call<AssignLoadListResponse> call,
                                       Response<AssignLoadListResponse> response) {
                    hideProgress();
                    // This prevents the callback from being handled when
                    // the fragment has been put on pause.
                    if (isPaused) {return;}
                    /*
                     * This should avoid NPE when the user navigates away from the
                     * activity while the API call is still on-going.
                     */
                    if (!isAdded()) {return;}
                    final AssignLoadListResponse assignLoadListResponse =
                            response.body();
                    if (assignLoadListResponse != null) {
                        if (assignLoadListResponse.result.equalsIgnoreCase(
                                ResultType.SUCCESS.getValue())) {
                            // The message reads vehicle_load_list_id before it is cleared below,
                            // so this order must be kept.
                            showToast(
                                    String.format(
                                            getString(R.string.dialog_message_assign_success),
                                            vehicle_load_list_id
                                            ));
                            // If the assign load was a success, we need to
                            // update the global application data.
                            AppData appData = AppData.getInstance();
                            // Long.parseLong throws NumberFormatException for a non-numeric ID,
                            // and assignLoad only checks that the ID is non-empty.
                            appData.setVehicle_load_list_id(
                                    Long.parseLong(vehicle_load_list_id));
                            AppStateUtils.setVehicle_load_list_id(
                                    getContext(), Long.parseLong(
                                            vehicle_load_list_id));
                            vehicle_load_list_id = null;
                        } else {
                            showToast(assignLoadListResponse.error_message);
                        }
                    } else {
                        showToast(getString(R.string.error_message_default));
                    }
                }

                @Override
                public void onFailure(Call<AssignLoadListResponse> call,
                                      Throwable t) {
                    hideProgress();
                    // This prevents the callback from being handled when
                    // the fragment has been put on pause.
                    if (isPaused) {return;}
                    String error_message =
                            getString(R.string.error_message_default);
                    // An unresolvable host gets the connection message; any other failure keeps
                    // the default one.
                    if (t instanceof UnknownHostException) {
                        error_message =
                                getString(R.string.error_message_connection_default);
                    }
                    showToast(error_message);
                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_express_pickup_ext_scanner_details, null);

        TextView tvVehicleIdLabel = (TextView) v.findViewById(R.id.tvVehicleIdLabel);
        tvVehicleIdValue = (TextView) v.findViewById(R.id.tvVehicleIdValue);
        TextView tvZoneIdLabel = (TextView) v.findViewById(R.id.tvZoneIdLabel);
        tvZoneIdValue = (TextView) v.findViewById(R.id.tvZoneIdValue);
        TextView tvLoadListIdLabel = (TextView) v.findViewById(R.id.tvLoadListIdLabel);
        tvLoadListIdValue = (TextView) v.findViewById(R.id.tvLoadListIdValue);
        TextView tvSortOrderLabel = (TextView) v.findViewById(R.id.tvSortOrderLabel);
        tvSortOrderValue = (TextView) v.findViewById(R.id.tvSortOrderValue);

        etSprintTag = (EditText) v.findViewById(R.id.etSprintTag);

        // Assign Load and Next Package are separate actions on the same response data.
        Button btnAssignLoad = (Button) v.findViewById(R.id.btnAssignLoad);
        btnAssignLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assignLoad();
            }
        });

        Button btnNextPackage = (Button) v.findViewById(R.id.btnNextPackage);
        btnNextPackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickupPackage();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{tvVehicleIdLabel, tvVehicleIdValue,
                        tvZoneIdLabel, tvZoneIdValue, tvLoadListIdLabel, tvLoadListIdValue,
                        tvSortOrderLabel, tvSortOrderValue, etSprintTag},
                new TextView[]{btnAssignLoad, btnNextPackage},
                new TextView[0]);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (submenu) {
            setActionBarDrawerToggleIndicatorEnabled(false);
        }
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));
        // Rendering runs before renderInput, so the fields that the skip path's delayed
        // pickupPackage reads are filled first.
        renderExpressPickupDetails();
        renderInput();
    }

    @Override
    public void onPause() {
        // Removing the pending skip pickup stops it from firing after the screen is left; the next
        // onResume posts it again through renderInput.
        skipRfidHandler.removeCallbacks(skipRfidPickupRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        if (submenu) {
            setActionBarDrawerToggleIndicatorEnabled(true);
        }
        super.onStop();
    }

    public void setExpressPickupResponse(ExpressPickupResponse _expressPickupResponse) {
        expressPickupResponse = _expressPickupResponse;
    }

    public void setSubmenu(boolean _submenu) {
        submenu = _submenu;
    }

    /**
     * Activity.runOnUiThread runs the runnable at once when it is already on the main thread, as
     * from onResume, so the labels are filled synchronously.
     */
    private void renderExpressPickupDetails() {
        if (!isAdded()) {return;}
        getActivity().runOnUiThread(renderExpressPickupRunnable);
    }

    @Override
    public void showMessage(String msg) {
        // Messages are ignored on this screen.
    }

    /**
     * Called by ExpressPickupSyncManager once the pickup sync succeeds. A fresh scanner fragment
     * replaces this one so the next tracking ID can be scanned.
     */
    @Override
    public void onExpressPickupSyncOk() {
        hideProgress();
        PhoneExpressPickupExtScannerMainFragment fragment =
                new PhoneExpressPickupExtScannerMainFragment();
        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(fragment,
                R.id.mainContent, PhoneExpressPickupExtScannerMainFragment.TAG);
    }

    @Override
    public void onExpressPickupSyncFailed(String error_message) {
        // The screen stays in place after a failure, so the user can retry with the same package
        // data.
        hideProgress();
        showToast(error_message);
    }

    private void renderInput() {
        if (!isAdded()) {return;}
        if (etSprintTag != null) {
            // If the RFID tag should be skipped, we are going to hide the
            // etSprintTag EditText and schedule pickupPackage after
            // waiting for the skip rfid tag duration interval.
            AppSettingsModel appSettings =
                    AppSettingsModel.getInstance(getContext());
            // removeCallbacks before postDelayed keeps at most one pending pickup when onResume
            // runs more than once.
            if (appSettings.shouldSkipRfidTag()) {
                etSprintTag.setVisibility(View.GONE);
                skipRfidHandler.removeCallbacks(skipRfidPickupRunnable);
                skipRfidHandler.postDelayed(skipRfidPickupRunnable,
                        appSettings.getSkipRfidTagDelayDuration());
            } else {
                // Selecting the whole tag lets a new scan replace the previous one rather than
                // append to it.
                etSprintTag.setVisibility(View.VISIBLE);
                etSprintTag.requestFocus();
                etSprintTag.setSelection(0, etSprintTag.getText().length());
                EditTextUtils.showInput(getContext(), etSprintTag);
            }
        }
    }

    /**
     * Handler function when the user clicks the Next Package button or
     * confirms the sprint tag input. This starts the express pickup sync.
     */
    private void pickupPackage() {
        if (!isAdded()) {return;}
        String sprintTag = etSprintTag.getText().toString();
        // Check if we need to skip the RFID tag.
        AppSettingsModel appSettings =
                AppSettingsModel.getInstance(getContext());
        // With skipping on, the fixed marker replaces whatever was typed, so the empty check below
        // always passes.
        if (appSettings.shouldSkipRfidTag()) {
            sprintTag = "SKIP_RFID_TAG";
        }
        if (sprintTag.length() > 0) {
            // Null means no load list; a missing or empty ID from the response maps to null, while
            // for example "42" becomes 42L.
            Long formatted_vehicle_load_list_id = null;
            if (vehicle_load_list_id != null &&
                    vehicle_load_list_id.length() > 0) {
                formatted_vehicle_load_list_id =
                        Long.parseLong(vehicle_load_list_id);
            }
            showProgress(getString(R.string.label_loader_pickup_up));
            // A new sync manager is built on each call. Its outcome comes back through
            // onExpressPickupSyncOk or onExpressPickupSyncFailed on this fragment, which both hide
            // the progress shown above.
            expressPickupSyncManager = new ExpressPickupSyncManager(
                    getContext(),
                    formatted_vehicle_load_list_id,
                    packageId,
                    sprintTag,
                    this);
            expressPickupSyncManager.start();
        } else {
            showToast(getString(R.string.error_message_sprinttag_empty));
        }
    }

    /**
     * Handler function when the user clicks the Assign Load button. This invokes
     * the assign load API.
     */
    private void assignLoad() {
        if (!isAdded()) {return;}
        AppData appData = AppData.getInstance();
        // Checks run in order: no load list already stored (null or 0), then a non-empty ID from
        // the response, then a checked-in vehicle. Each failing check shows its own toast and
        // makes no call.
        Long current_load_list = AppStateUtils.getVehicle_load_list_id(getContext());
        if (current_load_list == null || current_load_list == 0) {
            if (vehicle_load_list_id != null &&
                    vehicle_load_list_id.length() > 0) {
                // Check if the user has checked-in a vehicle. If not, prompt
                // the user to do so.
                Long vehicle_id = appData.getVehicle_id();
                // This local Long hides the String field vehicle_id; it comes from AppData, not
                // from the response, and must be positive.
                if (vehicle_id != null && vehicle_id > 0) {
                    showProgress(getString(R.string.label_loader_assigning_load));
                    // The API takes IDs as strings, so the vehicle and driver IDs are converted
                    // with Long.toString.
                    api.assignLoadList(
                            Long.toString(appData.getVehicle_id()),
                            Long.toString(appData.getUserData().driver_id),
                            vehicle_load_list_id,
                            assignLoadListResponseCallback);
                } else {
                    showToast(getString(R.string.error_message_checkout_vehicle));
                }
            } else {
                showToast(getString(R.string.error_message_load_list_id_empty));
            }
        } else {
            showToast(getString(R.string.error_message_already_has_load_list));
        }
    }
}
