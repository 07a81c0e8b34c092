/*
 * Fills in missing coordinates for a list of address models by geocoding them one at a time
 * through GoogleApiWrapper. checkCurrentAddress walks the list by index and skips entries that
 * already have a latitude or longitude. For the others it sends the formatted address, and the
 * response handler writes the coordinates into that same element before moving on. Success is
 * reported when the index passes the end, including when the list is empty. A network failure
 * stops the walk with an error, while a response without usable coordinates just leaves that entry
 * unchanged.
 */
package com.lantetor.sprintdrive.api.syncmanagers;

import android.content.Context;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.api.GMapReverseGeoResponse;
import com.lantetor.sprintdrive.api.GoogleApiWrapper;
import com.lantetor.sprintdrive.api.syncmanagers.callbacks.IGeocodeManagerCallback;
import com.lantetor.sprintdrive.models.GMapReverseGeoResultGeometryLocationData;
import com.lantetor.sprintdrive.models.GeocodedAddressDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;
import com.lantetor.sprintdrive.utils.GMapApiUtils;

import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GeocodeManager<T extends GeocodedAddressDataModel> extends BaseSyncManager {
    private static final String TAG = GeocodeManager.class.getSimpleName();
    private final WeakReference<IGeocodeManagerCallback> callbackRef;
    private List<T> addressDataList;
    /**
     * Used for every geocoding request this class makes.
     */
    private GoogleApiWrapper api;
    /**
     * Index of the element being processed. A failure leaves it pointing at the address that
     * failed.
     */
    private int index;

    public GeocodeManager(Context context, List<T> addressDataList, IGeocodeManagerCallback callback) {
        super(context);
        api = new GoogleApiWrapper(context);
        index = 0;
        this.addressDataList = addressDataList;
        callbackRef = new WeakReference<IGeocodeManagerCallback>(callback);
    }

    @Override
    public void start() {
        checkCurrentAddress();
    }

    @Override
    protected void showMessage(String message) {
        if (callbackRef != null) {
            IGeocodeManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.showMessage(message);
            }
        }
    }

    @Override
    protected void onSuccess() {
        if (callbackRef != null) {
            IGeocodeManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onGeocodeManagerOk();
            }
        }
    }

    @Override
    protected void onError(String error_message) {
        if (callbackRef != null) {
            IGeocodeManagerCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onGeocodeManagerFailed(error_message);
            }
        }
    }

    private void checkCurrentAddress() {
        // An empty list fails both checks and goes straight to onSuccess.
        if (addressDataList.size() > 0 && index < addressDataList.size()) {
            GeocodedAddressDataModel addressDataModel = addressDataList.get(index);
            String lat = addressDataModel.latitude;
            String lon = addressDataModel.longitude;
            // Either coordinate being non-empty counts as already geocoded. Example: latitude
            // "40.1" with an empty longitude is skipped.
            if ((lat != null && lat.length() > 0) || (lon != null && lon.length() > 0)) {
                //Already has coords, skip this address
                index++;
                // Skipped entries are handled by direct recursion, one stack frame per consecutive
                // skipped entry.
                checkCurrentAddress();
            } else {
                showMessage(context.getString(R.string.label_loader_getting_coords));
                // The address is formatted with an empty second argument; the reply comes back in
                // gMapReverseGeoResponseCb.
                api.reverseGeocode(AddressDataUtil.getFormattedAddress(addressDataModel, ""), gMapReverseGeoResponseCb);
            }
        } else {
            onSuccess();
        }
    }

    private void setApproxCoords(Response<GMapReverseGeoResponse> response) {
        //Set approx coords
        if (response != null) {
            GMapReverseGeoResultGeometryLocationData gmapCoords = GMapApiUtils.getCoords(response.body());
            if (gmapCoords != null) {
                Double lat = gmapCoords.lat;
                Double lng = gmapCoords.lng;

                // Both values must be present; otherwise the entry keeps its empty coordinates.
                if (lat != null && lng != null) {
                    // The caller's own list objects are changed in place, so the caller can read
                    // the new coordinates once onGeocodeManagerOk fires.
                    addressDataList.get(index).latitude = Double.toString(lat);
                    addressDataList.get(index).longitude = Double.toString(lng);

                    Log.d(TAG, "setApproxCoords (" + lat + ", " + lng + ")");
                }
            }
        }

        // The index advances even when no coordinates were found, so one address that cannot be
        // resolved does not stop the walk.
        index++;
        checkCurrentAddress();
    }

    private Callback<GMapReverseGeoResponse> gMapReverseGeoResponseCb = new Callback<GMapReverseGeoResponse>() {
        @Override
        public void onResponse(Call<GMapReverseGeoResponse> call, Response<GMapReverseGeoResponse> response) {
            // Every HTTP response, whatever its status, goes to setApproxCoords and moves on to
            // the next address.
            setApproxCoords(response);
        }

        @Override
        public void onFailure(Call<GMapReverseGeoResponse> call, Throwable t) {
            logException(t);
            t.printStackTrace();
            // Unlike an unusable response, a transport failure ends the walk and leaves the
            // remaining addresses unprocessed.
            if (t instanceof UnknownHostException) {
                onError(context.getString(R.string.error_message_connection_default));
            } else {
                onError(context.getString(R.string.error_message_default));
            }
        }
    };
}
