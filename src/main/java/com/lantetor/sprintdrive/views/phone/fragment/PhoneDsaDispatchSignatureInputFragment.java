/*
 * Collects a signature drawing and a signee name, then records a batch pickup for the packages
 * handed in by the caller. Save checks both inputs, sets the submitting flag and runs
 * SaveSignatureTask, which writes a half-size bitmap of the drawing to a file. When that task
 * completes it starts PickupPackagesTask, which looks up the tracking-log type id and sends one
 * batch request through the API wrapper. The Retrofit callback hides the progress, clears
 * submitting, and on success marks the main view for reset and pops back. setPackages should be
 * called before Save, and setMainView if the caller wants the reset notice.
 */
package com.lantetor.sprintdrive.views.phone.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import com.lantetor.sprintdrive.api.BatchCreateTrackingLogResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.ResultType;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AppData;
import com.lantetor.sprintdrive.models.DispatchDsaPackagesStatisticsModel;
import com.lantetor.sprintdrive.models.DispatchFedExPackagesItem;
import com.lantetor.sprintdrive.utils.FontUtils;
import com.lantetor.sprintdrive.utils.ImageUtils;
import com.lantetor.sprintdrive.utils.PackageDataUtil;
import com.lantetor.sprintdrive.views.BaseFragment;
import com.lantetor.sprintdrive.views.custom.SignatureView;
import com.lantetor.sprintdrive.views.phone.fragment.callbacks.IPhoneFedExPickupMainView;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhoneDsaDispatchSignatureInputFragment extends BaseFragment {

    //
    // Constants
    //

    public static final String TAG = PhoneDsaDispatchSignatureInputFragment.class.getSimpleName();

    /**
     * Picks which failure message PickupPackagesTask shows when it does not make the API call.
     */
    private enum ErrorMode {
        NO_PACKAGES_TO_PICKUP,
        CANNOT_FIND_TRACKING_ID
    }

    //
    // Members
    //

    // Views
    private SignatureView signatureView;
    /**
     * Read by the pickup task to build the signature name sent with the request.
     */
    private EditText etSignee;

    // API
    private SprintDriveAPIWrapper api;

    // Callback
    private IPhoneFedExPickupMainView mainView;

    // Derived
    private List<DispatchFedExPackagesItem> packages;
    private DispatchDsaPackagesStatisticsModel statistics;

    // True from a started save until the pickup flow ends
    private boolean submitting;

    //
    // Overridden Methods
    //

    // Lifecycle methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API wrapper is fetched once here and reused by the pickup task.
        api = SprintDriveAPIWrapper.getInstance(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_phone_dsa_signature_input, null);

        // Subviews
        signatureView = (SignatureView) v.findViewById(R.id.signatureView);
        etSignee = (EditText) v.findViewById(R.id.etSignee);

        Button btnClear = (Button) v.findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the drawing is cleared; the signee name field is left as it is.
                signatureView.clear();
            }
        });

        Button btnSave = (Button) v.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneDsaDispatchSignatureInputFragment.this.submit();
            }
        });

        // Typefaces
        FontUtils.setTypeFaceForViews(new TextView[] {etSignee},
                new TextView[] {btnClear, btnSave},
                new TextView[] {});

        // Return
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Raised on resume and cleared in onStop, alongside the drawer indicator.
        AppData.getInstance().setFinishingSprint(true);

        // Disable drawer toggle
        setActionBarDrawerToggleIndicatorEnabled(false);

        ActionBar actionBar = ((BaseSprintDriveActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(getTitleWithCustomFont(getString(R.string.label_fragment_title_signature)));
    }

    @Override
    public void onStop() {
        // Enable drawer toggle
        setActionBarDrawerToggleIndicatorEnabled(true);
        AppData.getInstance().setFinishingSprint(false);
        super.onStop();
    }

    //
    // General
    //

    public void setMainView(IPhoneFedExPickupMainView mainView) {
        // Optional: the success callback checks it for null before asking it to reset.
        this.mainView = mainView;
    }

    public void setPackages(List<DispatchFedExPackagesItem> packages) {
        // The pickup task counts this list and sends it whole in the batch request.
        this.packages = packages;
    }

    public void setStatistics(DispatchDsaPackagesStatisticsModel statistics) {
        this.statistics = statistics;
    }

    //
    // Private Methods
    //

    private void submit() {
        saveSignature();
    }

    private void performPickup() {
        Log.d(TAG, "performPickup");
        // A new task object is created for each run because an AsyncTask can be executed only
        // once.
        PickupPackagesTask task = new PickupPackagesTask();
        task.execute();
    }

    private boolean signatureHasName() {
        // Any non-empty text passes, including text made only of spaces.
        return etSignee.getText().length() > 0;
    }

    private void saveSignature() {
        // While a run is in progress, further Save taps are ignored; the pickup flow clears the
        // flag when it ends or fails.
        if (submitting) {
            return;
        }
        if (!signatureView.hasSignature()) {
            showToast(getString(R.string.error_message_empty_signature));
            return;
        }
        if (!signatureHasName()) {
            showToast(getString(R.string.error_message_empty_signature_name));
            return;
        }

        // Set only after both checks pass, so a rejected tap does not block the next one.
        submitting = true;
        SaveSignatureTask task = new SaveSignatureTask();
        task.execute();
    }

    private boolean isBergenPickup(DispatchFedExPackagesItem pack) {
        if (pack == null) {
            return false;
        }
        String package_id = pack.package_id;
        if (package_id == null || package_id.length() == 0) {
            return false;
        }
        String barcode = pack.barcode;
        if (barcode == null || barcode.length() != PackageDataUtil.LENGTH_BARCODE_BERGEN) {
            return false;
        }
        return true;
    }

    //
    // Nested Classes
    //

    private class SaveSignatureTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Save signature
            Bitmap signatureBmp = signatureView.convertToBitmap();
            // Halves each dimension with integer division, e.g. 801x400 becomes 400x200, so the
            // saved image has about a quarter of the pixels.
            signatureBmp = Bitmap.createScaledBitmap(signatureBmp,
                    signatureBmp.getWidth() / 2,
                    signatureBmp.getHeight() / 2, true);
            // The file name is the current time in milliseconds plus ".jpg", so each save gets a
            // new name unless two saves fall in the same millisecond.
            ImageUtils.saveBmpToFile(getActivity(), signatureBmp, Long.toString(System.currentTimeMillis()) + ".jpg");

            SprintDriveDb db;
            if (packages != null) {
                db = SprintDriveDb.getInstance(getContext());
                for (DispatchFedExPackagesItem pack : packages) {
                    String sprint_id = pack.sprint_id;
                }
            }

            // Return
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Checked again after the save: only a drawing that is still present moves on to the
            // pickup, and otherwise submitting is cleared so Save can be tapped again.
            if (signatureView.hasSignature()) {
                performPickup();
            } else {
                submitting = false;
            }
        }

    }

    private class PickupPackagesTask extends AsyncTask<Void, Void, Boolean> {

        // Members
        private ErrorMode errorMode;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the success path the progress stays up until the API callback hides it;
            // onPostExecute hides it only when no call was made.
            showProgress(getString(R.string.label_loader_pickup_up));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.d(TAG, "doInBackground");

            // Defaulting to the lookup error means every early return below reports it, unless the
            // package-count check replaces it.
            errorMode = ErrorMode.CANNOT_FIND_TRACKING_ID;

            Context context = getContext();
            SprintDriveDb db = SprintDriveDb.getInstance(context);

            // Maps tracking-log type codes to ids; the request needs the id stored under
            // "PICKED_UP".
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            if (trackingLogTypes != null) {
                Log.d(TAG, "trackingLogTypes not null");

                // Pick up
                String express_pickup_tracking_log_type_code = "PICKED_UP";
                String package_tracking_log_type_id = trackingLogTypes.get(express_pickup_tracking_log_type_code);
                Log.d(TAG, "package_tracking_log_type_id=" + package_tracking_log_type_id + ", express_pickup_tracking_log_type_code=" + express_pickup_tracking_log_type_code);
                if (package_tracking_log_type_id != null) {
                    // The count only decides whether to make the call; the full packages list, not
                    // just the valid items, is sent in the request.
                    int validForPickup = PackageDataUtil.countValidForBatchPickup(packages);
                    Log.d(TAG, "validForPickup=" + validForPickup);
                    if (validForPickup > 0) {
                        // vars
                        String latitude = "0";
                        String longitude = "0";
                        AppData appData = AppData.getInstance();
                        if (appData.getCurrentLocation() != null) {
                            latitude = Double.toString(appData.getCurrentLocation().getLatitude());
                            longitude = Double.toString(appData.getCurrentLocation().getLongitude());
                        }
                        // The typed name is inserted into a format string resource, and the
                        // request carries the resulting text.
                        String signature_name = String.format(getString(R.string.format_signature_name), etSignee.getText().toString());
                        // API call
                        api.batchCreateTrackingLog(package_tracking_log_type_id, latitude, longitude, signature_name, packages, batchCreateTrackingLogCb);
                        // true only means the request was handed to the API wrapper; its outcome
                        // arrives in batchCreateTrackingLogCb.
                        return true;
                    }
                    // Reached when the type id exists but no package counts as valid for pickup.
                    errorMode = ErrorMode.NO_PACKAGES_TO_PICKUP;
                }
            } else {
                Log.d(TAG, "trackingLogTypes null");
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                // Cleared before the isAdded() check, so the flag is reset even when the fragment
                // has been detached.
                submitting = false;
                if (!isAdded()) { return; }
                hideProgress();
                if (errorMode == ErrorMode.CANNOT_FIND_TRACKING_ID) {
                    showToast(getString(R.string.error_message_cannot_find_tracking_log));
                } else {
                    showToast(getString(R.string.error_message_no_packages));
                }
            }
        }
    }

    //
    // Callbacks
    //

    private Callback<BatchCreateTrackingLogResponse> batchCreateTrackingLogCb = new Callback<BatchCreateTrackingLogResponse>() {
        // Any response ends the run, so submitting is cleared first; the UI steps run only while
        // the fragment is still attached.
        @Override
        public void onResponse(Call<BatchCreateTrackingLogResponse> call, Response<BatchCreateTrackingLogResponse> response) {
            Log.d(TAG, "batchCreateTrackingLogCb onResponse");
            submitting = false;
            if (!isAdded()) { return; }

            hideProgress();

            if (response != null) {
                BatchCreateTrackingLogResponse body = response.body();
                if (body != null) {
                    // The result is compared case-insensitively with the SUCCESS value; a body
                    // with any other result shows the server's error_message.
                    if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                        if (mainView != null) {
                            // Tells the main view to reset before this screen is popped.
                            mainView.setShouldReset(true);
                        }

                        getActivity().onBackPressed();
                    } else {
                        showToast(body.error_message);
                    }
                    return;
                }
            }

            // Default
            showToast(getString(R.string.error_message_default));
        }

        @Override
        public void onFailure(Call<BatchCreateTrackingLogResponse> call, Throwable t) {
            Log.d(TAG, "batchCreateTrackingLogCb onFailure");
            submitting = false;
            if (!isAdded()) { return; }

            hideProgress();
            // An unknown host gets the connection message; every other failure gets the default
            // one.
            if (t instanceof UnknownHostException) {
                showError(getString(R.string.error_message_connection_default));
            } else {
                showError(getString(R.string.error_message_default));
            }
        }
    };

}
