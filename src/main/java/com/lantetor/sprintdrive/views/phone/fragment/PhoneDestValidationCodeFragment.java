/*
 * Shows a destination package's address, the vehicle's current coordinates and a hint that names
 * the package id, then takes a validation code from the driver and sends it to the server's
 * proximity check. The host must set the destination, the package list and both callbacks through
 * the setters before the view resumes, because renderData reads destination on every resume. When
 * the server reports success, the next screen is picked from the matching packages: a multi-stage
 * menu, a no-scan finish screen or the standard finish screen, which replaces the top fragment in
 * the main content container. onStart sets AppData's finishing-sprint flag and onStop clears it,
 * together with the drawer indicator.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.PackageDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFinishSprintFragmentCallback;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneMultiStageMainMenuFragmentCallback;

import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDestValidationCodeFragment extends BaseFragment {
    public static final String TAG = PhoneDestValidationCodeFragment.class.getSimpleName();

    /**
     * Passed on to either finish screen, while multiStageCallback goes only to the multi-stage
     * menu.
     */
    private IPhoneFinishSprintFragmentCallback callback;
    private IPhoneMultiStageMainMenuFragmentCallback multiStageCallback;
    /**
     * The full list that getSimilarSprints searches for packages matching destination, both before
     * the request and after a successful response.
     */
    private List<PackageDataModel> allPacks;

    private TextView tvDestinationValue;

    private TextView tvCurrentLocationValue;
    private TextView tvContactManagerHint;

    private EditText etValidationCode;
    /**
     * Dereferenced in renderData for its package_id, so it must be set before the fragment first
     * resumes.
     */
    private PackageDataModel destination;
    private SprintDriveAPIWrapper api;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained once per fragment creation and reused for every validation request.
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root view's layout attributes are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.fragment_phone_dest_validation_code, null);

        TextView tvDestinationLabel = (TextView) v.findViewById(R.id.tvDestinationLabel);
        tvDestinationValue = (TextView) v.findViewById(R.id.tvDestinationValue);

        TextView tvCurrentLocationHint = (TextView) v.findViewById(R.id.tvCurrentLocationHint);
        tvCurrentLocationValue = (TextView) v.findViewById(R.id.tvCurrentLocationValue);
        tvContactManagerHint = (TextView) v.findViewById(R.id.tvContactManagerHint);

        etValidationCode = (EditText) v.findViewById(R.id.etValidationCode);

        Button btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click can still arrive after the fragment is detached, when getActivity would
                // return null, so it is ignored then.
                if (!isAdded())
                    return;

                onPressBack();
            }
        });
        Button btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isAdded())
                    return;

                onPressNext();
            }
        });

        // Three groups of views are styled: the labels, the two buttons and an empty third group.
        FontUtils.setTypeFaceForViews(new TextView[]{tvDestinationLabel, tvDestinationValue, tvCurrentLocationHint, tvCurrentLocationValue, tvContactManagerHint},
                new TextView[]{btnBack, btnNext}, new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the shown location is read again when the driver returns to
        // this screen.
        renderData();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Assumes the host activity is a BaseSprintDriveActivity. The cast fails for any other
        // host.
        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_validation_code)));
        setActionBarDrawerToggleIndicatorEnabled(false);

        // Stays set while the fragment is started and is cleared in onStop.
        AppData.getInstance().setFinishingSprint(true);
    }

    @Override
    public void onStop() {
        super.onStop();

        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
    }

    public void setCallback(IPhoneFinishSprintFragmentCallback callback) {
        this.callback = callback;
    }

    public void setMultiStageCallback(IPhoneMultiStageMainMenuFragmentCallback multiStageCallback) {
        this.multiStageCallback = multiStageCallback;
    }

    public void setDestination(PackageDataModel destination) {
        this.destination = destination;
    }

    public void setAllPacks(List<PackageDataModel> allPacks) {
        this.allPacks = allPacks;
    }

    private void renderData() {
        if (!isAdded())
            return;

        tvDestinationValue.setText(AddressDataUtil.getFormattedAddress(destination, getString(R.string.default_string)));

        AppData appData = AppData.getInstance();
        Location vehicleLocation = appData.getCurrentLocation();

        // With no known location, the field keeps whatever text it already had.
        if (vehicleLocation != null) {
            // The doubles are joined directly, e.g. latitude 40.5 and longitude -3.25 give "40.5,
            // -3.25".
            tvCurrentLocationValue.setText(vehicleLocation.getLatitude()
                    + ", " + vehicleLocation.getLongitude());
        }

        String format_validate_package = getString(R.string.format_validate_package);
        // The id is passed as a String, so the format's placeholder must accept a string argument.
        tvContactManagerHint.setText(String.format(Locale.getDefault(), format_validate_package, Long.toString(destination.package_id)));
    }

    /** Button actions **/

    private void onPressBack() {
        getActivity().onBackPressed();
    }

    private void onPressNext() {
        sendValidationCode();
    }

    /**
     * Logic
     **/

    private void performDefaultFinishMode() {
        if (!isAdded())
            return;

        // Recomputed from allPacks. If no package matches, nothing happens and this screen stays
        // on top.
        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), allPacks, destination);
        Log.d(TAG, "performDefaultFinishMode=" + packs.size());
        if (packs.size() > 0) {
            // The multi-stage check comes first and takes precedence over the carrier check below.
            if (PackageDataUtil.isMultiStage(getContext(), destination)) {
                PhoneMultiStageMainMenuFragment phoneMultiStageMainMenu = new PhoneMultiStageMainMenuFragment();
                phoneMultiStageMainMenu.setCallback(multiStageCallback);
                // The multi-stage menu and the no-scan screen receive only destination, while the
                // standard finish screen receives the whole matching list.
                phoneMultiStageMainMenu.setPack(destination);
                ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneMultiStageMainMenu, R.id.mainContent, PhoneMultiStageMainMenuFragment.TAG);
            } else {
                boolean isPackageForFedEx = PackageDataUtil.isPackageForFedEx(destination);
                Log.d(TAG, "isPackageForFedEx=" + isPackageForFedEx);
                if (isPackageForFedEx) {
                    PhoneNoScanFinishSprintFragment phoneNoScanFinishSprintFragment = new PhoneNoScanFinishSprintFragment();
                    phoneNoScanFinishSprintFragment.setCallback(callback);
                    phoneNoScanFinishSprintFragment.setPack(destination);
                    ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneNoScanFinishSprintFragment, R.id.mainContent, PhoneNoScanFinishSprintFragment.TAG);
                } else {
                    PhoneFinishSprintFragment phoneFinishSprintFragment = new PhoneFinishSprintFragment();
                    phoneFinishSprintFragment.setCallback(callback);
                    phoneFinishSprintFragment.setPacks(packs);
                    ((BaseSprintDriveActivity) getActivity()).replaceTopFragment(phoneFinishSprintFragment, R.id.mainContent, PhoneFinishSprintFragment.TAG);
                }
            }
        }
    }

    /** Request Logic and Callbacks **/

    private void sendValidationCode() {
        if (!isAdded())
            return;

        // Only the first matching package's id is sent. An empty match list sends nothing and
        // shows no message.
        List<PackageDataModel> packs = PackageDataUtil.getSimilarSprints(getContext(), allPacks, destination);
        if (packs.size() > 0) {
            String validation_code = etValidationCode.getText().toString();
            // The text is not trimmed, so a code of only spaces still counts as entered and is
            // sent.
            if (validation_code.length() > 0) {
                showProgress(getString(R.string.label_validating_code));
                // Asynchronous. The progress dialog stays up until validateProximityCb hides it in
                // either branch.
                api.validateProximity(Long.toString(packs.get(0).package_id), validation_code, validateProximityCb);
            } else {
                showToast(getString(R.string.error_message_enter_validation_code));
            }
        }
    }

    private Callback<SprintDriveAPIBaseResponse> validateProximityCb = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            // Hidden before any isAdded check, so the dialog is dismissed even if the fragment has
            // detached.
            hideProgress();

            SprintDriveAPIBaseResponse body = response.body();
            if (body != null) {
                // The result string is compared to ResultType.SUCCESS ignoring case, e.g.
                // "success" and "SUCCESS" both proceed.
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // performDefaultFinishMode checks isAdded itself, which is why this branch
                    // does not check it first.
                    performDefaultFinishMode();
                } else {
                    // The server's own error text is shown as it is.
                    showToast(body.error_message);
                }
            } else if (isAdded()) {
                showToast(getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            hideProgress();
            if (!isAdded())
                return;
            // A host-resolution failure, usually no network, gets the connection message. Any
            // other failure gets the default one.
            if (t instanceof UnknownHostException) {
                showToast(getString(R.string.error_message_connection_default));
            } else {
                showToast(getString(R.string.error_message_default));
            }
        }
    };
}
