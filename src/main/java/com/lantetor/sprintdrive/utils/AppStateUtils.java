/*
 * Every read and write goes through AppStateModel's singleton. Most methods only pass values
 * through. Two kinds of value change form on the way: the vehicle load list id is stored as text
 * and parsed back into a Long, and the last location is stored as a LastLocation holding its
 * coordinates as strings and rebuilt into a Location when read. The battery, charging, location,
 * address and API mode calls also hand the context on to the model's own method.
 */
package com.lantetor.sprintdrive.utils;

import android.content.Context;
import android.location.Location;

import com.lantetor.sprintdrive.models.AddressDataModel;
import com.lantetor.sprintdrive.models.AppStateModel;
import com.lantetor.sprintdrive.models.LastLocation;

/**
 * Static access to AppStateModel. The context only reaches the model's singleton, so the first
 * context ever passed is the one the model keeps.
 */
public final class AppStateUtils {

    /**
     * The API script path; "api.php" until set.
     */
    public static String getApiPath(Context context) {
        return AppStateModel.getInstance(context).getApiUrl();
    }

    public static void setApiPath(Context context, String apiPath) {
        AppStateModel.getInstance(context).setApiUrl(apiPath);
    }

    /**
     * Null when unset. The model keeps the id as text, so text that is not a number also gives
     * null.
     */
    public static Long getVehicle_load_list_id(Context context) {
        String value = AppStateModel.getInstance(context).getVehicle_load_list_id();
        if (value != null) {
            try {
                // Long.parseLong does not trim, so "42" gives 42 but " 42" throws and the method
                // returns null.
                return Long.parseLong(value);
            } catch (NumberFormatException ex) {
                // The stack trace is only printed, and control falls through to the null return
                // below.
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null clears the stored id.
     */
    public static void setVehicle_load_list_id(Context context, Long vehicle_load_list_id) {
        // The Long goes to the model unchanged, so turning it into text is left to the model.
        AppStateModel.getInstance(context).setVehicle_load_list_id(vehicle_load_list_id);
    }

    public static String getRouteCode(Context context) {
        return AppStateModel.getInstance(context).getRouteCode();
    }

    public static void setRouteCode(Context context, String route_code) {
        AppStateModel.getInstance(context).setRouteCode(route_code);
    }

    public static String getClients_name(Context context) {
        return AppStateModel.getInstance(context).getClients_name();
    }

    public static void setClients_name(Context context, String clients_name) {
        AppStateModel.getInstance(context).setClients_name(clients_name);
    }

    public static long getLastShownCheckDetails(Context context) {
        return AppStateModel.getInstance(context).getLastShownCheckDetails();
    }

    public static void setLastShownCheckDetails(Context context, long timemillis) {
        AppStateModel.getInstance(context).setLastShownCheckDetails(timemillis);
    }

    public static float getBatteryLevel(Context context) {
        // Unlike the plain fields above, the model's battery and charging methods also take the
        // context.
        return AppStateModel.getInstance(context).getBatteryLevel(context);
    }

    public static void setBatteryLevel(Context context, float level) {
        AppStateModel.getInstance(context).setBatteryLevel(context, level);
    }

    public static boolean isCharging(Context context) {
        return AppStateModel.getInstance(context).isCharging(context);
    }

    public static void setIsCharging(Context context, boolean charging) {
        AppStateModel.getInstance(context).setIsCharging(context, charging);
    }

    /**
     * Rebuilt from the stored coordinates, with "AppStateUtils" as its provider; null when none
     * are stored.
     */
    public static Location getLastLocation(Context context) {
        LastLocation lastLocation = AppStateModel.getInstance(context).getLastLocation(context);
        // A stored location with only one coordinate set is treated like no location at all.
        if (lastLocation == null || lastLocation.latitude == null || lastLocation.longitude == null) {
            return null;
        }
        Location location = new Location(AppStateUtils.class.getSimpleName());
        // The text was written with Double.toString in setLastLocation, so parsing it gives back
        // exactly the same double.
        location.setLatitude(Double.parseDouble(lastLocation.latitude));
        location.setLongitude(Double.parseDouble(lastLocation.longitude));
        return location;
    }

    /**
     * Only the coordinates are kept. Null clears the stored location.
     */
    public static void setLastLocation(Context context, Location location) {
        LastLocation lastLocation = null;
        if (location != null) {
            lastLocation = new LastLocation();
            // Double.toString keeps every digit; for example, 52.37403 is stored as "52.37403".
            lastLocation.latitude = Double.toString(location.getLatitude());
            lastLocation.longitude = Double.toString(location.getLongitude());
        }
        // A null location reaches the model as a null LastLocation.
        AppStateModel.getInstance(context).setLastLocation(context, lastLocation);
    }

    public static AddressDataModel getCurrentAddress(Context context) {
        return AppStateModel.getInstance(context).getCurrentAddress(context);
    }

    public static String getApiMode(Context context) {
        return AppStateModel.getInstance(context).getApiMode(context);
    }

    public static void setApiMode(Context context, String apiMode) {
        AppStateModel.getInstance(context).setApiMode(context, apiMode);
    }
}
