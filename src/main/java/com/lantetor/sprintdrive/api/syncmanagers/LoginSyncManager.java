/*
 * Runs the driver login and the sync that has to follow it as one strict chain of network requests
 * and local saves, and reports progress, failure or success to a weakly held callback. Each step
 * is an AsyncTask that either starts a request, whose Retrofit callback launches the next step, or
 * saves a reply to the local database and starts the next step from onPostExecute, so two steps
 * never run at once. The order is login, package tracking log types (skipped when a sprint is
 * being finished), delivery notes, addons, operating locations, driver profile, clock-in state,
 * checked-out vehicle, vehicle profile, then saving the user data and pushing the Firebase token.
 * The userData field, filled from the login reply, and the shared appData object carry state from
 * step to step. A failed request usually ends the chain through onError, because no later step is
 * started after it.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GetAddonsResponse;
import com.lantetor.sprintdrive.api.GetDeliveryNotesResponse;
import com.lantetor.sprintdrive.api.GetDriverProfileResponse;
import com.lantetor.sprintdrive.api.GetOperatingLocationsResponse;
import com.lantetor.sprintdrive.api.GetPackageTrackingLogTypesResponse;
import com.lantetor.sprintdrive.api.GetVehicleProfileResponse;
import com.lantetor.sprintdrive.api.IsCheckedOutResponse;
import com.lantetor.sprintdrive.api.LoginDriverResponse;
import com.lantetor.sprintdrive.api.SprintDriveAPIBaseResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.ILoginSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddonModel;
import com.lantetor.sprintdrive.models.ApiMode;
import com.lantetor.sprintdrive.models.ApiPath;
import com.lantetor.sprintdrive.models.AppInfoData;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.models.OperatingLocationModel;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.firebase.FirebaseDb;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppInfoUtils;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.ParseUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Extends BaseSyncManager, which supplies the context, log, api and appData used throughout, along
 * with formatErrorMessage.
 */
public class LoginSyncManager extends BaseSyncManager {
    private static final String TAG = LoginSyncManager.class.getSimpleName();
    /**
     * Held weakly so a running sync does not keep the callback object reachable; once it has been
     * collected, every report is dropped without error.
     */
    private final WeakReference<ILoginSyncManagerCallback> callbackRef;
    private AsyncTask<Void, Void, Void> currentTask;
    /**
     * The credentials are sent in the login request and then copied into the UserData that is
     * saved at the end.
     */
    private String user_name;
    private String password;
    /**
     * Stays null until a successful login reply arrives; the later steps read it, so none of them
     * may run before loginDriverCb has filled it.
     */
    private UserData userData;

    /**
     * Only stores the arguments; no request is made until start() is called.
     */
    public LoginSyncManager(Context context, String user_name, String password,
                            ILoginSyncManagerCallback callback) {
        super(context);
        log.appendConsole(TAG, "init");
        this.callbackRef = new WeakReference<>(callback);
        this.user_name = user_name;
        this.password = password;
    }

    @Override
    public void start() {
        log.appendConsole(TAG, "start");
        stopCurrentTask();
        doLogin();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            // get() returns null once the callback has been collected, so a message sent after
            // that point is simply lost.
            ILoginSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            ILoginSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onLoginOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            ILoginSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                // The text passes through formatErrorMessage before the callback sees it; every
                // step failure comes through this path.
                callback.onLoginFailed(formatErrorMessage(error_message));
            }
        }
    }

    /**
     * Variant that also tells the callback whether a retry makes sense; it is used only for the
     * update-required failure, with retry set to false.
     */
    private void onError(String error_message, boolean retry) {
        if (callbackRef != null) {
            ILoginSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onLoginFailed(formatErrorMessage(error_message), retry);
            }
        }
    }

    /**
     * cancel(true) may interrupt the worker thread, and clearing the field keeps a later call from
     * cancelling the same task again.
     */
    private void stopCurrentTask() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }

    /**
     * Each do... helper below only builds a fresh AsyncTask and runs it, because an AsyncTask
     * instance can be executed just once.
     */
    private void doLogin() {
        log.appendConsole(TAG, "doLogin");
        DoLoginTask doLoginTask = new DoLoginTask();
        doLoginTask.execute();
    }

    private void doSyncPackageTrackingLogTypes() {
        log.appendConsole(TAG, "doSyncPackageTrackingLogTypes");
        DoSyncPackageTrackingLogTypesTask doSyncPackageTrackingLogTypesTask = new DoSyncPackageTrackingLogTypesTask();
        doSyncPackageTrackingLogTypesTask.execute();
    }

    private void doSyncDeliveryNotes() {
        log.appendConsole(TAG, "doSyncDeliveryNotes");
        DoSyncDeliveryNotesTask doSyncDeliveryNotesTask = new DoSyncDeliveryNotesTask();
        doSyncDeliveryNotesTask.execute();
    }

    private void doGetAddons() {
        log.appendConsole(TAG, "doGetAddons");
        DoGetAddonsTask doGetAddonsTask = new DoGetAddonsTask();
        doGetAddonsTask.execute();
    }

    private void doGetOperatingLocations() {
        log.appendConsole(TAG, "doGetOperatingLocations");
        DoGetOperatingLocationsTask doGetOperatingLocationsTask = new DoGetOperatingLocationsTask();
        doGetOperatingLocationsTask.execute();
    }

    private void doSyncDriverProfile() {
        log.appendConsole(TAG, "doSyncDriverProfile");
        DoSyncDriverProfileTask doSyncDriverProfileTask = new DoSyncDriverProfileTask();
        doSyncDriverProfileTask.execute();
    }

    private void doCheckIfLoggedIn() {
        log.appendConsole(TAG, "doCheckIfLoggedIn");
        DoCheckIfLoggedInTask doCheckIfLoggedInTask = new DoCheckIfLoggedInTask();
        doCheckIfLoggedInTask.execute();
    }

    private void doGetCheckedOutVehicle() {
        log.appendConsole(TAG, "doGetCheckedOutVehicle");
        DoGetCheckedOutVehicleTask doGetCheckedOutVehicleTask = new DoGetCheckedOutVehicleTask();
        doGetCheckedOutVehicleTask.execute();
    }

    private void doGetVehicleProfile() {
        log.appendConsole(TAG, "doGetVehicleProfile");
        DoGetVehicleProfileTask doGetVehicleProfileTask = new DoGetVehicleProfileTask();
        doGetVehicleProfileTask.execute();
    }

    /**
     * Final step, reached either after the vehicle profile is stored or straight away when no
     * vehicle is checked out.
     */
    private void onFinishedSync() {
        OnFinishedSyncTask onFinishedSyncTask = new OnFinishedSyncTask();
        onFinishedSyncTask.execute();
    }

    /**
     * Returns true only when the installed build number is at least the recommended one; null or
     * empty input gives false. Called with "0", the recommended version parses to 0, so any build
     * of 0 or higher passes.
     */
    private boolean isUpdated(String recommended_version_str) {
        if (recommended_version_str != null && recommended_version_str.length() > 0) {
            AppInfoData appInfo = AppInfoUtils.getAppInfoData(context);
            int recommended_version = ParseUtils.parseIntStr(recommended_version_str, 0);
            if (appInfo.build >= recommended_version) {
                return true;
            }
        }
        return false;
    }

    private Callback<LoginDriverResponse> loginDriverCb = new Callback<LoginDriverResponse>() {
        // Shadows the outer TAG so that log lines name this callback.
        private static final String TAG = "LoginDriverResponseCb";

        @Override
        public void onResponse(Call<LoginDriverResponse> call, Response<LoginDriverResponse> response) {
            // A null response fails with an empty message, while a missing body or result gets the
            // default error text.
            if (response == null) {
                onError("");
                return;
            }

            LoginDriverResponse body = response.body();

            if (body == null) {
                onError(context.getString(R.string.error_message_default));
                return;
            }

            if (body.result == null) {
                onError(context.getString(R.string.error_message_default));
                return;
            }

            log.appendConsole(TAG, "onResponse " + body.result);
            // Success is matched case-insensitively against ResultType.SUCCESS; any other result
            // shows the server's error_message.
            if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                if (isUpdated("0")) {
                    userData = new UserData();
                    userData.driver_id = body.driver_id;
                    userData.operating_location_id = body.operating_location_id;
                    userData.user_id = body.user_id;
                    userData.client_id = body.client_id;
                    // No vehicle is known at this point; the checked-out vehicle is looked up
                    // later and stored in appData, not in this object.
                    userData.vehicle_id = null;
                    userData.session_identifier = body.session_identifier;
                    userData.base_url = UserDataUtils.getBaseUrl(context);
                    userData.username = user_name;
                    userData.password = password;
                    // gmdate is kept so that OnFinishedSyncTask can set the server time from it at
                    // the end of the chain.
                    userData.gmdate = body.gmdate;
                    // Stored in appData before the next step starts, because
                    // DoSyncDeliveryNotesTask and the later tasks read the user data from there.
                    appData.setUserData(userData);
                    // While a sprint is being finished, the tracking log types step is skipped and
                    // the chain starts at delivery notes.
                    if (appData.isFinishingSprint()) {
                        doSyncDeliveryNotes();
                    } else {
                        doSyncPackageTrackingLogTypes();
                    }
                } else {
                    // retry is false because trying again cannot succeed until the app is updated.
                    onError(context.getString(R.string.dialog_message_please_update_app), false);
                }
            } else {
                onError(body.error_message);
            }
        }

        @Override
        public void onFailure(Call<LoginDriverResponse> call, Throwable t) {
            log.appendConsole(TAG, "onFailure message=" + t.getLocalizedMessage());
            logException(t);
            // Only an UnknownHostException, raised when the host name cannot be resolved, gets the
            // connection message; every other failure gets the default text.
            if (t instanceof UnknownHostException) {
                String error_message = context.getString(R.string.error_message_connection_default);
                onError(error_message);
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetPackageTrackingLogTypesResponse> getPackageTrackingLogCb = new Callback<GetPackageTrackingLogTypesResponse>() {
        private static final String TAG = "PackageTrackingLogTypesCb";

        @Override
        public void onResponse(Call<GetPackageTrackingLogTypesResponse> call, Response<GetPackageTrackingLogTypesResponse> response) {
            // Each step callback first checks that a base url is still stored and fails with an
            // empty message if it is not.
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetPackageTrackingLogTypesResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    Map<String, String> package_tracking_log_types = body.package_tracking_log_types;
                    // The map goes to a background task because it is written to the database;
                    // that task starts the delivery notes step when it finishes.
                    new SaveTrackingLogTypesTask().execute(package_tracking_log_types);
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetPackageTrackingLogTypesResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Like the other step callbacks, a failed or unsuccessful reply ends the chain here, because
     * no later step is started.
     */
    private Callback<GetDeliveryNotesResponse> getDeliveryNotesCb = new Callback<GetDeliveryNotesResponse>() {
        @Override
        public void onResponse(Call<GetDeliveryNotesResponse> call, Response<GetDeliveryNotesResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetDeliveryNotesResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // The location id comes from the userData field set at login, not from the
                    // reply.
                    new SaveDeliveryNotesTask(userData.operating_location_id, body.delivery_notes).execute();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetDeliveryNotesResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetAddonsResponse> getAddonsCb = new Callback<GetAddonsResponse>() {
        @Override
        public void onResponse(Call<GetAddonsResponse> call, Response<GetAddonsResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetAddonsResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    List<AddonModel> addonModelList = response.body().addons;
                    // Saving runs off the main thread, and SaveAddonsTask then requests the
                    // operating locations.
                    new SaveAddonsTask(userData.operating_location_id, addonModelList).execute();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetAddonsResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetOperatingLocationsResponse> getOperatingLocationsCb = new Callback<GetOperatingLocationsResponse>() {
        @Override
        public void onResponse(Call<GetOperatingLocationsResponse> call, Response<GetOperatingLocationsResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetOperatingLocationsResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // The whole map is saved, and SaveOperatingLocationsTask also picks out the
                    // driver's own location as the HQ location.
                    new SaveOperatingLocationsTask(body.operating_locations).execute();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetOperatingLocationsResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetDriverProfileResponse> getDriverProfileCb = new Callback<GetDriverProfileResponse>() {
        @Override
        public void onResponse(Call<GetDriverProfileResponse> call, Response<GetDriverProfileResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetDriverProfileResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // Stored before the clock-in check so that later steps and other readers of
                    // appData can use the profile.
                    appData.setDriver_profile(body.driver_profile);
                    doCheckIfLoggedIn();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetDriverProfileResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<SprintDriveAPIBaseResponse> clockedInCb = new Callback<SprintDriveAPIBaseResponse>() {
        @Override
        public void onResponse(Call<SprintDriveAPIBaseResponse> call, Response<SprintDriveAPIBaseResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            SprintDriveAPIBaseResponse body = response.body();
            // A missing body leaves the clocked-in flag as it was, and the chain continues to the
            // vehicle lookup either way.
            if (body != null) {
                // Only a YES result, matched case-insensitively, counts as clocked in; any other
                // value stores false.
                if (body.result.equalsIgnoreCase(ResultType.YES.getValue())) {
                    appData.setIs_clocked_in(true);
                } else {
                    appData.setIs_clocked_in(false);
                }
            }
            doGetCheckedOutVehicle();
        }

        @Override
        public void onFailure(Call<SprintDriveAPIBaseResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<IsCheckedOutResponse> checkedOutCb = new Callback<IsCheckedOutResponse>() {
        @Override
        public void onResponse(Call<IsCheckedOutResponse> call, Response<IsCheckedOutResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            IsCheckedOutResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    log.appendConsole(TAG, "vehicle_id=" + response.body().vehicle_id);
                    // vehicle_id may be null, in which case DoGetVehicleProfileTask ends the chain
                    // without a profile request.
                    appData.setVehicle_id(body.vehicle_id);
                    doGetVehicleProfile();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<IsCheckedOutResponse> call, Throwable t) {
            // A failure caused by NumberFormatException is not reported as an error: the sync
            // finishes without a vehicle. The vehicle id and profile are cleared only when
            // UserDataUtils has no stored user data.
            if (t.getCause() instanceof NumberFormatException) {
                if (UserDataUtils.getUserData(context) == null) {
                    appData.setVehicle_id(null);
                    appData.setVehicle_profile(null);
                }
                onFinishedSync();
            } else if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetVehicleProfileResponse> getVehicleProfileCb = new Callback<GetVehicleProfileResponse>() {
        @Override
        public void onResponse(Call<GetVehicleProfileResponse> call, Response<GetVehicleProfileResponse> response) {
            String base_url = UserDataUtils.getBaseUrl(context);
            if (base_url == null) {
                onError("");
                return;
            }

            GetVehicleProfileResponse body = response.body();
            if (body != null) {
                if (body.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // The checklist counts as done only when the stored last checklist date equals
                    // today, both as yyyy-MM-dd strings in the device's default time zone; a null
                    // or any other value leaves it false.
                    appData.setVehicle_profile(body.vehicle_profile);
                    //compare the last vehicle checklist date with today
                    AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
                    String lastChecklistDate = appSettings.getLastVehicleChecklistValue();
                    String currentDate = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd");
                    log.appendConsole(TAG, "lastChecklistDate=" + lastChecklistDate + ", currentDate=" + currentDate);
                    // Reset first so that a flag from an earlier session never carries over.
                    appData.setVehicleChecklistDone(false);
                    if (lastChecklistDate != null && lastChecklistDate.equalsIgnoreCase(currentDate)) {
                        appData.setVehicleChecklistDone(true);
                    }
                    log.appendConsole(TAG, "checklistDone=" + appData.isVehicleChecklistDone());
                    onFinishedSync();
                } else {
                    onError(body.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<GetVehicleProfileResponse> call, Throwable t) {
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    /**
     * Chooses the API path from the saved API mode, then starts the login request; the Boolean
     * only says whether the request was started, and the answer arrives later in loginDriverCb.
     */
    private class DoLoginTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread, so progress messages reach the callback from
            // there.
            showMessage(context.getString(R.string.label_loader_logging_in));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without appData or a saved API mode no request is sent, and onPostExecute reports
            // the default error.
            if (appData != null) {
                String api_mode = AppStateUtils.getApiMode(context);
                if (api_mode != null) {
                    // LIVE and TEST map to their own paths; any other mode string falls back to
                    // the DEMO path.
                    if (api_mode.equalsIgnoreCase(ApiMode.LIVE.getValue())) {
                        AppStateUtils.setApiPath(context, ApiPath.LIVE.getValue());
                    } else if (api_mode.equalsIgnoreCase(ApiMode.TEST.getValue())) {
                        AppStateUtils.setApiPath(context, ApiPath.TEST.getValue());
                    } else {
                        AppStateUtils.setApiPath(context, ApiPath.DEMO.getValue());
                    }
                    // The path is set before this call so the request goes to the server for the
                    // chosen mode.
                    api.loginDriver(user_name, password, loginDriverCb); //result handle on response call
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A true result needs nothing more here, because the chain continues from the login
            // callback.
            if (!success) {
                onError(context.getString(R.string.error_message_default));
            }
        }
    }

    private class DoSyncPackageTrackingLogTypesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_log_types));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The reply is handled in getPackageTrackingLogCb, which saves the types and moves on.
            api.getPackageTrackingLogTypes(getPackageTrackingLogCb);
            return null;
        }
    }

    private class DoSyncDeliveryNotesTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_delivery_notes));
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Reads the user data from appData rather than from the field; if it is missing, the
            // step fails with the default error.
            UserData userData = appData.getUserData();
            if (userData != null) {
                api.getDeliveryNotes(userData.operating_location_id, getDeliveryNotesCb);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                onError(context.getString(R.string.error_message_default));
            }
        }
    }

    private class DoGetAddonsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_addons));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Expects appData to hold the user data stored at login, because no null check is made
            // before reading the location id.
            api.getAddons(appData.getUserData().operating_location_id, getAddonsCb);
            return null;
        }
    }

    private class DoGetOperatingLocationsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_operating_locations));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            api.getOperatingLocations(getOperatingLocationsCb);
            return null;
        }
    }

    /**
     * Saves every operating location and sets the HQ location from the driver's own one before
     * moving on to the driver profile.
     */
    private class SaveOperatingLocationsTask extends AsyncTask<Void, Void, Void> {
        private Map<String, OperatingLocationModel> operating_locations;

        public SaveOperatingLocationsTask(Map<String, OperatingLocationModel> operating_locations) {
            this.operating_locations = operating_locations;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The guard checks appData's user data, but the id is read from the userData field;
            // loginDriverCb sets both to the same object.
            if (appData.getUserData() != null) {
                Long operating_location_id = userData.operating_location_id;
                if (operating_location_id != null) {
                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    db.saveOperatingLocations(operating_locations);
                    //save hq location
                    OperatingLocationModel operatingLocationModel = operating_locations.get(Long.toString(operating_location_id));
                    if (operatingLocationModel != null) {
                        // TAG becomes the Location provider name; latitude and longitude arrive as
                        // strings and are parsed to doubles here.
                        Location defaultLocation = new Location(TAG);
                        defaultLocation.setLatitude(Double.parseDouble(operatingLocationModel.latitude));
                        defaultLocation.setLongitude(Double.parseDouble(operatingLocationModel.longitude));
                        appData.setHqLocation(defaultLocation);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Always continues to the driver profile, even when nothing was saved.
            doSyncDriverProfile();
        }
    }

    private class SaveAddonsTask extends AsyncTask<Void, Void, Void> {
        private Long operating_location_id;
        private List<AddonModel> addonModelList;

        public SaveAddonsTask(Long operating_location_id, List<AddonModel> addonModelList) {
            this.operating_location_id = operating_location_id;
            this.addonModelList = addonModelList;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SprintDriveDb db = SprintDriveDb.getInstance(context.getApplicationContext());
            // Saves under the location id captured when the task was built, then onPostExecute
            // requests the operating locations.
            db.saveAddons(operating_location_id, addonModelList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            doGetOperatingLocations();
        }
    }

    private class SaveDeliveryNotesTask extends AsyncTask<Void, Void, Void> {
        private Long operating_location_id;
        private List<String> delivery_notes;

        public SaveDeliveryNotesTask(Long operating_location_id, List<String> delivery_notes) {
            this.operating_location_id = operating_location_id;
            this.delivery_notes = delivery_notes;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SprintDriveDb db = SprintDriveDb.getInstance(context.getApplicationContext());
            // The notes are stored per operating location; onPostExecute then starts the addons
            // step.
            db.saveDeliveryNotes(operating_location_id, delivery_notes);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            doGetAddons();
        }
    }

    /**
     * Inverts the server map so each log type value points back to its key, so an entry "k" to "v"
     * is stored as "v" to "k"; if two keys share a value, only one of them survives.
     */
    private class SaveTrackingLogTypesTask extends AsyncTask<Map<String, String>, Void, Void> {
        @Override
        protected Void doInBackground(Map<String, String>... maps) {
            Map<String, String> package_tracking_log_types = maps[0];
            // A null map saves nothing and keeps the old types, yet onPostExecute still moves on
            // to delivery notes.
            if (package_tracking_log_types != null) {
                Set<String> keys = package_tracking_log_types.keySet();
                // Hashtable accepts no null keys or values, so every key and value in the server
                // map must be non-null here.
                Hashtable<String, String> trackingLogTypes = new Hashtable<>();
                for (String key : keys) {
                    String value = package_tracking_log_types.get(key);
                    trackingLogTypes.put(value, key);
                }
                // Clearing before saving leaves the table holding exactly the latest server set,
                // with no types left over from an earlier sync.
                SprintDriveDb db = SprintDriveDb.getInstance(context);
                //first delete everything
                db.clearTrackingLogTypes();
                //now we can save
                db.saveTrackingLogTypes(trackingLogTypes);
                //save to local
                appData.setTrackingLogTypes(trackingLogTypes);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            doSyncDeliveryNotes();
        }
    }

    private class DoSyncDriverProfileTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_driver_profile));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Needs the driver id from the login user data; the reply is handled by
            // getDriverProfileCb.
            api.getDriverProfile(appData.getUserData().driver_id, getDriverProfileCb);
            return null;
        }
    }

    private class DoCheckIfLoggedInTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_check_logged_in));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The reply is handled in clockedInCb, which goes on to the checked-out vehicle
            // lookup.
            api.isClockedIn(clockedInCb);
            return null;
        }
    }

    private class DoGetCheckedOutVehicleTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showMessage(context.getString(R.string.label_loader_getting_vehicle));
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Asks which vehicle the driver has checked out; checkedOutCb stores the id and
            // continues.
            api.isCheckedOut(appData.getUserData().driver_id, checkedOutCb);
            return null;
        }
    }

    private class DoGetVehicleProfileTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress message appears only when the checked-out step stored a vehicle id.
            if (appData.getVehicle_id() != null) {
                showMessage(context.getString(R.string.label_loader_getting_vehicle_profile));
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (appData.getVehicle_id() != null) {
                api.getVehicleProfile(appData.getVehicle_id(), getVehicleProfileCb);
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // With no vehicle id no request is sent, so the chain goes straight to the final step.
            if (!success) {
                onFinishedSync();
            }
        }
    }

    private class OnFinishedSyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // gmdate is read as a GMT timestamp in yyyy-MM-dd HH:mm:ss form, so the parsed instant
            // is the same whatever time zone the device uses.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                Date serverDate = dateFormat.parse(userData.gmdate);
                SprintDriveServerTime.getInstance(context).setServerTime(context, serverDate.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            // The user data is written to the database only here, after every earlier step has
            // succeeded.
            db.saveUserData(userData);
            //save user id and base url to shared prefs
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "9cf9f4c0e37854a150b35150f5355ee6",
                    Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("b64145fa89623d0c45c96380bc2bbe78", userData.user_id);
            editor.putString("7a00fe47f5643751ff232c0bde3bfe13", appData.getBaseUrl());
            Log.d(TAG, "user_id=" + userData.user_id + ", base_url=" + appData.getBaseUrl());
            // commit() writes synchronously, which is acceptable here because doInBackground runs
            // on a worker thread.
            editor.commit();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Started from onPostExecute so the token push happens only after the user data and
            // preferences have been written.
            new PushFirebaseTokenTask().execute();
        }
    }

    private class PushFirebaseTokenTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Both outcomes report login success, so a failed token push never blocks the login.
            FirebaseDb.pushToken(context, FirebaseInstanceId.getInstance().getToken(), new FirebaseDb.IPushCallback() {
                @Override
                public void onSuccess() {
                    LoginSyncManager.this.onSuccess();
                }

                @Override
                public void onFail() {
                    LoginSyncManager.this.onSuccess();
                }
            });
            return null;
        }
    }

}
