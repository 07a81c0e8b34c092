package com.lantetor.sprintdrive.views.phone.fragment.asynctasks;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AddressDataModel;
import com.lantetor.sprintdrive.utils.AddressDataUtil;

import java.io.IOException;
import java.util.List;

/**
 * Turns a location into readable address text off the UI thread, through Android's geocoder. No
 * location, no geocoder result or a geocoder failure gives the default string. Callers override
 * onPostExecute to show the text.
 */
public class GeocodeSync extends AsyncTask<Location, Void, String> {
    private static final String TAG = GeocodeSync.class.getSimpleName();

    private final Context context;

    public GeocodeSync(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(Location... locations) {
        String defaultString = context.getString(R.string.default_string);
        Location location = locations.length > 0 ? locations[0] : null;
        AddressDataModel address = getAddress(context, location);
        if (address == null) {
            return defaultString;
        }
        return AddressDataUtil.getFormattedAddress(address, defaultString);
    }

    /**
     * The first geocoder address of the location in the app's five address parts, or null.
     */
    static AddressDataModel getAddress(Context context, Location location) {
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(
                    location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return null;
            }
            Address found = addresses.get(0);
            AddressDataModel address = new AddressDataModel();
            address.address_1 = found.getThoroughfare() == null ? found.getAddressLine(0)
                    : (found.getSubThoroughfare() == null ? "" : found.getSubThoroughfare() + " ")
                    + found.getThoroughfare();
            address.address_2 = found.getPremises();
            address.city = found.getLocality();
            address.state = found.getAdminArea();
            address.postal_code = found.getPostalCode();
            return address;
        } catch (IOException | IllegalArgumentException ex) {
            Log.d(TAG, "getFromLocation failed: " + ex.getMessage());
            return null;
        }
    }
}
