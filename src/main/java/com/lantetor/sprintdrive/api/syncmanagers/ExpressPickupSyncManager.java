/*
 * Records an express pickup of one package on the server and, when that package belongs to the
 * load list currently active in app state, refreshes that load list. start shows a loader message
 * and runs PickupPackageTask, which builds a tracking log from the PICKED_UP type id stored in the
 * database, the last known location, the current address and the server-synced time, then sends
 * it. On a successful log, createTrackingLogResponseCallback either reports success or starts
 * GetLoadListTask, whose response is passed to SaveLoadListDataTask together with this manager.
 * Errors reach the listener unformatted through the weakly held callback.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.CreateTrackingLogResponse;
import com.lantetor.sprintdrive.api.GetLoadListResponse;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IExpressPickupSyncManagerCallback;
import com.lantetor.sprintdrive.db.SprintDriveDb;
import com.lantetor.sprintdrive.models.AddressDataModel;
import com.lantetor.sprintdrive.models.TrackingLogType;
import com.lantetor.sprintdrive.models.UserData;
import com.lantetor.sprintdrive.services.time.SprintDriveServerTime;
import com.lantetor.sprintdrive.utils.AppStateUtils;
import com.lantetor.sprintdrive.utils.DateUtils;
import com.lantetor.sprintdrive.utils.UserDataUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExpressPickupSyncManager extends BaseSyncManager {
    private static final String TAG = ExpressPickupSyncManager.class.getSimpleName();
    private final WeakReference<IExpressPickupSyncManagerCallback> callbackRef;
    /**
     * Compared with the load list id in app state after a successful log; when null, the load list
     * is never refreshed.
     */
    private Long vehicle_load_list_id;
    private String package_id;
    /**
     * Sent with the tracking log as its RFID field.
     */
    private String rfid_tag;

    public ExpressPickupSyncManager(Context context, Long vehicle_load_list_id, String package_id, String rfid_tag, IExpressPickupSyncManagerCallback callback) {
        super(context);

        this.vehicle_load_list_id = vehicle_load_list_id;
        this.package_id = package_id;
        this.rfid_tag = rfid_tag;
        callbackRef = new WeakReference<IExpressPickupSyncManagerCallback>(callback);
    }

    @Override
    public void start() {
        pickupPackage();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            IExpressPickupSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IExpressPickupSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onExpressPickupSyncOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IExpressPickupSyncManagerCallback callback = callbackRef.get();
            if (callback != null) {
                // The message is passed through as received, with no formatting.
                callback.onExpressPickupSyncFailed(error_message);
            }
        }
    }

    private void pickupPackage() {
        // The loader message is shown before the background work starts, so the listener sees
        // progress at once.
        showMessage(context.getString(R.string.label_loader_pickup_up));
        PickupPackageTask pickupPackageTask = new PickupPackageTask();
        // AsyncTask.execute must be called from the main thread, so pickupPackage must run on it
        // too.
        pickupPackageTask.execute();
    }

    private void doUpdateLoadList() {
        Log.d(TAG, "doUpdateLoadList");
        showMessage(context.getString(R.string.label_loader_updating_load_list));
        GetLoadListTask getLoadListTask = new GetLoadListTask();
        getLoadListTask.execute();
    }

    private class PickupPackageTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            //Send tracking log (express pickup)
            SprintDriveDb db = SprintDriveDb.getInstance(context);
            // Maps tracking log type codes to server type ids. Hashtable.get returns null for a
            // code that is not stored, so the request would then carry a null type id.
            Hashtable<String, String> trackingLogTypes = db.getTrackingLogTypes();
            String express_pickup_tracking_log_type_code = TrackingLogType.PICKED_UP.getValue();
            String package_tracking_log_type_id = trackingLogTypes.get(express_pickup_tracking_log_type_code);
            Log.d(TAG, "express_pickup_tracking_log_type_code=" + express_pickup_tracking_log_type_code + ", package_tracking_log_type_id=" + package_tracking_log_type_id);

            // Coordinates default to the string "0" when no last location is known.
            String lat = "0";
            String lon = "0";
            Location location = AppStateUtils.getLastLocation(context);
            if (location != null) {
                lat = Double.toString(location.getLatitude());
                lon = Double.toString(location.getLongitude());
            }

            //Prepare geolocation address
            String address_1 = null;
            String address_2 = null;
            String city = null;
            String state = null;
            String postal_code = null;

            // With no current address, every address field is sent as null.
            AddressDataModel currentAddress = AppStateUtils.getCurrentAddress(context);
            if (currentAddress != null) {
                address_1 = currentAddress.address_1;
                address_2 = currentAddress.address_2;
                city = currentAddress.city;
                state = currentAddress.state;
                postal_code = currentAddress.postal_code;
            }

            // Sent from the background thread; the outcome arrives in
            // createTrackingLogResponseCallback. The timestamp is the server-synced current time,
            // formatted in GMT as yyyy-MM-dd HH:mm:ss.
            api.createTrackingLogWithPackageId(package_id,
                    null,
                    package_tracking_log_type_id,
                    lat,
                    lon,
                    "",
                    rfid_tag,
                    DateUtils.millisDateToString(TimeZone.getTimeZone("GMT"), SprintDriveServerTime.getInstance(context).getCurrentTime(context), "yyyy-MM-dd HH:mm:ss"),
                    address_1,
                    address_2,
                    city,
                    state,
                    postal_code,
                    createTrackingLogResponseCallback);

            // The task returns nothing; completion is signalled only through the request callback.
            return null;
        }
    }

    private class GetLoadListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute. It is true when there is no vehicle id
         * or no user data, in which case no request is sent.
         */
        private boolean nothingToFetch = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "GetLoadListTask onPreExecute");
            // The message depends on the same vehicle check that doInBackground uses to decide
            // whether to fetch.
            if (appData.getVehicle_id() != null) {
                showMessage(context.getString(R.string.label_loader_getting_load_list));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "GetLoadListTask doInBackground");

            if (appData.getVehicle_id() != null) {
                UserData userData = UserDataUtils.getUserData(context);
                if (userData != null) {
                    // The response is handled in getLoadListCb, not in onPostExecute.
                    api.getLoadList(Long.toString(appData.getVehicle_id()),
                            Long.toString(userData.driver_id),
                            getLoadListCb);
                } else {
                    nothingToFetch = true;
                }
            } else {
                nothingToFetch = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (nothingToFetch) {
                // Having nothing to fetch counts as a finished sync. When a request was sent, the
                // outcome comes from getLoadListCb instead.
                onSuccess();
            }
        }
    }

    private Callback<CreateTrackingLogResponse> createTrackingLogResponseCallback = new Callback<CreateTrackingLogResponse>() {
        @Override
        public void onResponse(Call<CreateTrackingLogResponse> call, Response<CreateTrackingLogResponse> response) {
            CreateTrackingLogResponse resp = response.body();
            if (resp != null) {
                Log.d(TAG, "createTrackingLogResponseCallback onResponse=" + resp.result);
                if (resp.result.equalsIgnoreCase(ResultType.SUCCESS.getValue())) {
                    // compareTo compares Long values, not references. Example: a manager built
                    // with 42 while app state holds 42 refreshes the list; 43 or a null on either
                    // side reports success at once.
                    if (vehicle_load_list_id != null && AppStateUtils.getVehicle_load_list_id(context) != null && vehicle_load_list_id.compareTo(AppStateUtils.getVehicle_load_list_id(context)) == 0) {
                        //Pull load list data
                        doUpdateLoadList();
                    } else {
                        onSuccess();
                    }
                } else {
                    onError(resp.error_message);
                }
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }

        @Override
        public void onFailure(Call<CreateTrackingLogResponse> call, Throwable t) {
            logException(t);
            t.printStackTrace();
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };

    private Callback<GetLoadListResponse> getLoadListCb = new Callback<GetLoadListResponse>() {
        @Override
        public void onResponse(Call<GetLoadListResponse> call, Response<GetLoadListResponse> response) {
            Log.d(TAG, "getLoadListCb onResponse");
            // The raw response, successful or not, goes to SaveLoadListDataTask along with this
            // manager. This callback reports neither success nor error itself.
            SaveLoadListDataTask saveLoadListDataTask = new SaveLoadListDataTask(context, ExpressPickupSyncManager.this, response);
            saveLoadListDataTask.execute();
        }

        @Override
        public void onFailure(Call<GetLoadListResponse> call, Throwable t) {
            Log.d(TAG, "getLoadListCb onFailure " + t.getLocalizedMessage());
            logException(t);
            t.printStackTrace();
            // Same mapping as the tracking log failure: an unknown host gets the connection
            // message, everything else the generic one.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };
}
