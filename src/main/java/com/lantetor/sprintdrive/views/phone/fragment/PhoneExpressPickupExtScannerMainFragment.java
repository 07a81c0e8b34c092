/*
 * Collects a tracking ID typed or scanned into a text field and sends it, with the device's last
 * known coordinates, to the express pickup API. On a successful result the response is handed to
 * the pack details fragment, which replaces this one. The Next button and the keyboard Done action
 * both go through submitTrackingId, and its asynchronous result arrives in
 * expressPickupResponseCallback. setSubmenu must be called before the fragment is shown. The flag
 * decides whether the drawer indicator is turned off in onResume and back on in onStop, and it is
 * passed on to the details fragment.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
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
import com.lantetor.sprintdrive.api.ExpressPickupResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.utils.EditTextUtils;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.views.BaseFragment;

import java.net.UnknownHostException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main screen handler of the External Scanner option under the ExpressPickup
 * menu. This prompts for the tracking ID from the external scanner.
 */
public class PhoneExpressPickupExtScannerMainFragment extends BaseFragment {
    public static final String TAG = PhoneExpressPickupExtScannerMainFragment.class.getSimpleName();

    /**
     * Obtained in onCreate and used only by submitTrackingId, so it must be set before any submit
     * can happen.
     */
    private SprintDriveAPIWrapper api;

    /**
     * Set in onCreateView; onResume checks it for null before focusing, since onResume only
     * touches it when the view exists.
     */
    private EditText etTrackingId;

    /** Variable containing the flag to know if this is accessed from the
     * top-level menu or not. */
    private boolean submenu;

    /**
     * Handles the reply of api.expressPickupTrackingId. A body whose result equals
     * ResultType.SUCCESS, ignoring case, opens the details screen. Any other body shows its own
     * error_message, and a null body shows the default error.
     */
    private Callback<ExpressPickupResponse> expressPickupResponseCallback =
            new Callback<ExpressPickupResponse>() {
        @Override
        public void onResponse(Call<ExpressPickupResponse> call,
                               Response<ExpressPickupResponse> response) {
            /*
             * This should avoid NPE when the user navigates away from the
             * activity while the API call is still on-going.
             */
            if (!isAdded()) {return;}
            // Pairs with the showProgress in submitTrackingId; it is skipped together with
            // everything else once the fragment is detached.
            hideProgress();
            final ExpressPickupResponse expressPickupResponse =
                    response.body();
            if (expressPickupResponse != null) {
                if (expressPickupResponse.result.equalsIgnoreCase(
                        ResultType.SUCCESS.getValue())) {
                    showDetailsScreen(expressPickupResponse);
                } else {
                    showToast(expressPickupResponse.error_message);
                }
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<ExpressPickupResponse> call,
                              Throwable t) {
            /*
             * This should avoid NPE when the user navigates away from the
             * activity while the API call is still on-going.
             */
            if (!isAdded()) {return;}
            hideProgress();
            // An unresolvable host gets the connection message; every other failure gets the
            // default error.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };

    private TextView.OnEditorActionListener editorActionListener =
            new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action submits; returning false for other actions leaves them
                    // to the view's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submitTrackingId();
                        return true;
                    }
                    return false;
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
        View v = inflater.inflate(R.layout.fragment_phone_express_pickup_ext_scanner, null);
        etTrackingId = (EditText) v.findViewById(R.id.etTrackingId);
        // The Done key and the Next button share submitTrackingId, so both paths validate and
        // submit the same way.
        etTrackingId.setOnEditorActionListener(editorActionListener);
        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTrackingId();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{etTrackingId},
                new TextView[]{btnNext},
                new TextView[0]);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The indicator is turned off here only from a submenu; onStop turns it back on under the
        // same condition, so the two checks must stay in step.
        if (submenu) {
            setActionBarDrawerToggleIndicatorEnabled(false);
        }
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_express_pickup)));
        if (etTrackingId != null) {
            etTrackingId.requestFocus();
            // Selecting all existing text makes the next scan replace the previous ID instead of
            // appending to it.
            etTrackingId.setSelection(0, etTrackingId.getText().length());
            EditTextUtils.showInput(getContext(), etTrackingId);
        }
    }

    @Override
    public void onStop() {
        if (submenu) {
            setActionBarDrawerToggleIndicatorEnabled(true);
        }
        super.onStop();
    }

    public void setSubmenu(boolean _submenu) {
        submenu = _submenu;
    }

    /**
     * The response and submenu flag are set before the swap because the details fragment reads
     * both in its onResume.
     */
    private void showDetailsScreen(ExpressPickupResponse response) {
        PhoneExpressPickupExtScannerPackDetailsFragment fragment =
                new PhoneExpressPickupExtScannerPackDetailsFragment();
        fragment.setExpressPickupResponse(response);
        fragment.setSubmenu(submenu);

        ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(
                fragment, R.id.mainContent,
                PhoneExpressPickupExtScannerPackDetailsFragment.TAG);
    }

    private void submitTrackingId() {
        String trackingId = etTrackingId.getText().toString();
        // An empty field shows a toast and sends nothing.
        if (trackingId != null && trackingId.length() > 0) {
            showProgress(getString(R.string.label_loader_checking_tracking_id));
            String current_latitude = "0";
            String current_longitude = "0";
            // Retrieve the current GPS coordinates, if available. If not,
            // the latitude and longitude will be '0'.
            AppData appData = AppData.getInstance();
            Location currentLocation = appData.getCurrentLocation();
            if (currentLocation != null) {
                // Double.toString turns, for example, a latitude of 12.5 into "12.5"; the API
                // receives the coordinates as strings.
                current_latitude = Double.toString(currentLocation.getLatitude());
                current_longitude = Double.toString(currentLocation.getLongitude());
            }
            // The call runs asynchronously; expressPickupResponseCallback later hides the progress
            // shown above and decides what to show next.
            api.expressPickupTrackingId(trackingId, current_latitude,
                    current_longitude, expressPickupResponseCallback);
        } else {
            showToast(getString(R.string.error_message_tracking_label_empty));
        }
    }
}
