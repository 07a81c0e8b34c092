/*
 * Shows a confirmation screen for a batch package pickup: counts of expected, overage, scanned and
 * not-scanned packages, a package list, and Cancel and Submit buttons. The caller hands over the
 * main view, the package list and the statistics through setters before the fragment is created,
 * because onCreate builds the list adapter from the package list. On submit, if any package
 * matches the barcode-length rule in hasBergenPickup, the same data goes to a signature input
 * fragment. Otherwise a background task finds the pickup tracking log type in the local database
 * and sends one batch tracking-log request. The Retrofit callback then either marks the main view
 * for reset and navigates back, or shows an error.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lantetor.sprintdrive.BaseSprintDriveActivity;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.BatchCreateTrackingLogResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DispatchDsaPackagesStatisticsModel;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.models.DsaValidationStatsModel;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.phone.fragment.adapters.PhoneFedExPickupDispatchResultFragmentAdapter;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFedExPickupMainView;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneFedExPickupDispatchResultFragment extends BaseFragment {
    public static final String TAG = PhoneFedExPickupDispatchResultFragment.class.getSimpleName();
    /**
     * Shared package list: it feeds the adapter, the rendered counts, the barcode check, the
     * signature fragment and the batch request.
     */
    private List<DispatchFedExPackagesItem> packages;
    private PhoneFedExPickupDispatchResultFragmentAdapter adapter;
    private IPhoneFedExPickupMainView mainView;
    private SprintDriveAPIWrapper api;
    /**
     * Only passed on to the signature fragment; the counts on screen are recomputed from packages,
     * not read from here.
     */
    private DispatchDsaPackagesStatisticsModel statistics;

    private TextView tvExpected;
    private TextView tvOverages;
    private TextView tvScanned;
    private TextView tvNotScanned;

    /**
     * Handles the batch request result on the main thread; the isAdded guards stop getString and
     * getActivity being used after the fragment has been detached.
     */
    private Callback<BatchCreateTrackingLogResponse> batchCreateTrackingLogCb = new Callback<BatchCreateTrackingLogResponse>() {
        @Override
        public void onResponse(Call<BatchCreateTrackingLogResponse> call, Response<BatchCreateTrackingLogResponse> response) {
            Log.d(TAG, "batchCreateTrackingLogCb onResponse");
            if (!isAdded()) return;
            hideProgress();
            if(response != null) {
                BatchCreateTrackingLogResponse res = response.body();
                if (res != null) {
                    // The result string is compared case-insensitively with the SUCCESS value; on
                    // success the main view is flagged for reset before this screen is popped.
                    if(res.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                        if(mainView != null) {
                            mainView.setShouldReset(true);
                        }
                        getActivity().onBackPressed();
                    } else {
                        showToast(res.error_message);
                    }
                    return;
                }
            }
            // Reached when the response has no body, which Retrofit also gives for non-2xx status
            // codes, so those show the generic message.
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<BatchCreateTrackingLogResponse> call, Throwable t) {
            Log.d(TAG, "batchCreateTrackingLogCb onFailure");
            if (!isAdded()) return;
            hideProgress();
            // An unknown host usually means there is no network connection, so a
            // connection-specific message is shown instead of the generic one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

    public void setMainView(IPhoneFedExPickupMainView mainView) {
        this.mainView = mainView;
    }

    /**
     * Must be called before onCreate, since the adapter is built there from this list; a later
     * call would not reach the adapter.
     */
    public void setPackages(List<DispatchFedExPackagesItem> packages) {
        this.packages = packages;
    }

    /**
     * Can be set any time before submit, since the value is only forwarded to the signature
     * fragment.
     */
    public void setStatistics(DispatchDsaPackagesStatisticsModel statistics) {
        this.statistics = statistics;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = SprintDriveAPIWrapper.getInstance(getContext());
        // The adapter is given the package list at creation, so the list must already be set at
        // this point.
        adapter = new PhoneFedExPickupDispatchResultFragmentAdapter(getActivity(), this.packages);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_fedex_pickup_dispatch_result, null);

        tvExpected = (TextView) v.findViewById(R.id.tvExpected);
        tvOverages = (TextView) v.findViewById(R.id.tvOverages);
        tvNotScanned = (TextView) v.findViewById(R.id.tvNotScanned);
        tvScanned = (TextView) v.findViewById(R.id.tvScanned);

        ListView listView = (ListView) v.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        Button btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmit();
            }
        });

        FontUtils.setTypeFaceForViews(new TextView[]{tvExpected, tvOverages, tvNotScanned, tvScanned},
                new TextView[]{btnCancel, btnSubmit},
                new TextView[]{});

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // The drawer toggle indicator is disabled while this screen is shown and enabled again in
        // onStop.
        setActionBarDrawerToggleIndicatorEnabled(false);
        ActionBar actionBar = ((BaseSprintDriveActivity)getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_dispatch_result)));
        // The counts are recomputed on every resume, so returning from the signature screen shows
        // current values.
        renderStatistics();
    }

    @Override
    public void onStop() {
        setActionBarDrawerToggleIndicatorEnabled(true);
        Log.d(TAG, "onStop");
        super.onStop();
    }

    private void performPickup() {
        Log.d(TAG, "performPickup");
        PickupPackagesTask pickupPackagesTask = new PickupPackagesTask();
        pickupPackagesTask.execute();
    }

    private void renderStatistics() {
        if(!isAdded()) {
            return;
        }
        // The four counts are derived from the package list by PackageDataUtil; each is put into
        // its own format string.
        DsaValidationStatsModel stats = PackageDataUtil.getDsaValidationStats(packages);
        String expected = String.format(getString(R.string.format_expected_labels), Integer.toString(stats.expected));
        String overages = String.format(getString(R.string.format_overage_labels), Integer.toString(stats.overage));
        String not_scanned = String.format(getString(R.string.format_not_scanned_labels), Integer.toString(stats.not_scanned));
        String scanned = String.format(getString(R.string.format_scanned_labels), Integer.toString(stats.scanned));
        tvExpected.setText(expected);
        tvNotScanned.setText(not_scanned);
        tvScanned.setText(scanned);
        tvOverages.setText(overages);
    }

    /**
     * Returns true as soon as one package has a non-null package_id and a barcode whose length
     * equals LENGTH_BARCODE_BERGEN; a null or empty list returns false.
     */
    private boolean hasBergenPickup() {
        if(packages == null || packages.size() <= 0) {
            return false;
        }

        for(DispatchFedExPackagesItem pack : packages) {
            if(pack.package_id != null && pack.barcode.length() == PackageDataUtil.LENGTH_BARCODE_BERGEN) {
                return true;
            }
        }
        return false;
    }

    private void openSignatureInput() {
        // The signature fragment receives the same main view, packages and statistics, and opens
        // in mainContent with this fragment's TAG as the back-stack entry.
        PhoneDsaDispatchSignatureInputFragment inputFragment = new PhoneDsaDispatchSignatureInputFragment();
        inputFragment.setMainView(mainView);
        inputFragment.setPackages(packages);
        inputFragment.setStatistics(statistics);
        ((BaseSprintDriveActivity)getActivity()).openFragment(inputFragment, R.id.mainContent, PhoneDsaDispatchSignatureInputFragment.TAG, true, TAG);
    }

    /**
     * Packages that match the barcode rule need a signature first; all other batches are picked up
     * directly.
     */
    private void onSubmit() {
        if(hasBergenPickup()) {
            openSignatureInput();
        } else {
            performPickup();
        }
    }

    /**
     * A non-static inner task, so it reads the fragment's packages, api and callback directly. A
     * true result only means the asynchronous request was sent, so the progress dialog stays open
     * until the callback hides it.
     */
    private class PickupPackagesTask extends AsyncTask<Void, Void, Boolean> {
        private ErrorMode errorMode;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.label_loader_pickup_up));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "doInBackground");
            // Defaults to the missing-log-type error, so every early false return reports that; it
            // changes only when the type exists but no package qualifies.
            errorMode = ErrorMode.CANNOT_FIND_TRACKING_ID;
            Context ctx = getContext();
            SprintDriveDb db = SprintDriveDb.getInstance(ctx);
            // The table maps a tracking log type code to its id; a null table is treated the same
            // as a missing pickup type.
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            if (trackingLogTypes != null) {
                Log.d(TAG, "trackingLogTypes not null");
                String express_pickup_tracking_log_type_code = "PICKED_UP";
                String package_tracking_log_type_id = trackingLogTypes.get(express_pickup_tracking_log_type_code);
                Log.d(TAG, "package_tracking_log_type_id=" + package_tracking_log_type_id + ", express_pickup_tracking_log_type_code=" + express_pickup_tracking_log_type_code);
                if (package_tracking_log_type_id != null) {
                    // There is a log type for pickup
                    int validForPickup = PackageDataUtil.countValidForBatchPickup(packages);
                    Log.d(TAG, "validForPickup=" + validForPickup);
                    if (validForPickup > 0) {
                        // Falls back to "0","0" when no location is known; otherwise, for example,
                        // a latitude of 40.5 becomes "40.5".
                        String latitude = "0";
                        String longitude = "0";
                        AppData appData = AppData.getInstance();
                        if (appData.getCurrentLocation() != null) {
                            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                        }
                        api.batchCreateTrackingLog(package_tracking_log_type_id, latitude, longitude, "", packages, batchCreateTrackingLogCb);
                        return true;
                    } else {
                        errorMode = ErrorMode.NO_PACKAGES_TO_PICKUP;
                    }
                }
            } else {
                Log.d(TAG, "trackingLogTypes null");
            }
            return  false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Runs on the main thread after the task finishes; skipped if the fragment has been
            // detached meanwhile.
            if (!isAdded()) return;
            // Progress is hidden here only on failure; on success the batch callback hides it.
            if(!success) {
                hideProgress();
                if(errorMode == ErrorMode.CANNOT_FIND_TRACKING_ID) {
                    showToast(getString(R.string.error_message_cannot_find_tracking_log));
                } else {
                    showToast(getString(R.string.error_message_no_packages));
                }
            }
        }
    }

    /**
     * Tells onPostExecute which failure message to show when the task returns false.
     */
    private enum ErrorMode {
        NO_PACKAGES_TO_PICKUP,
        CANNOT_FIND_TRACKING_ID
    }
}
