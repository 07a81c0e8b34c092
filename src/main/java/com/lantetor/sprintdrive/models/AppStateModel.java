/*
 * Keeps app state in one private SharedPreferences file behind a lazily created singleton. Two
 * settings, the load-list flag and the last-shown check-details time, are stored per account:
 * their keys are prefixed with the logged user's id. That id comes from AppData in memory, or else
 * from the database using a stored user id and base URL. All other settings use fixed keys.
 * Location and address objects are stored as Gson JSON text. Every setter writes with commit(), so
 * the write has finished when the setter returns.
 */
package com.lantetor.sprintdrive.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lantetor.sprintdrive.db.SprintDriveDb;

public class AppStateModel {

    /**
     * Only this key and LAST_SHOWN_CHECK_DETAILS_KEY go through getAccountBasedSettingKey. The
     * other keys below are used exactly as written.
     */
    public static final String DID_GRAB_LOAD_LIST_KEY = "ddd5afa907c0d5196fe1d08d5c768b39";
    public static final String LAST_SHOWN_CHECK_DETAILS_KEY = "d97aff38f4ba6e7e9b9ab575b42aef23";
    public static final String API_PATH_KEY = "27007c65e20c45476ec388711a7cabf7";
    public static final String VEHICLE_LOAD_LIST_ID_KEY = "0b9e367e89abf8a6af120ddb8eaebc86";
    public static final String ROUTE_CODE_KEY = "ff17a56bc3dfe6d0619eba7df8185251";
    public static final String CLIENTS_NAME_KEY = "bc72ca2b3cb1ff136be70562bdfd8d27";
    public static final String BATTERY_LEVEL_KEY = "2591b4d77e2e370688cc6ba609c3e307";
    public static final String IS_CHARGING_KEY = "0b1904cf49749fa343d4d8a62fb6c7e2";
    public static final String LAST_LOCATION_KEY = "3dbb1513cd4a6ac945eaf9902ad38767";
    public static final String CURRENT_ADDRESS_KEY = "278960a30016d2b24d874016ce7dcde3";

    public static final String API_MODE_KEY = "806abac1b2648582eb6369d5e939a8a4";

    private static AppStateModel instance = null;
    /**
     * The context given on the first call is kept for the life of the process. Contexts passed on
     * later calls are ignored.
     */
    public static AppStateModel getInstance(Context context) {
        if (instance == null)
            instance = new AppStateModel(context);
        return instance;
    }

    private Context context;
    private SharedPreferences sharedPref;

    private AppStateModel(Context context) {
        this.context = context;
        // Every getter and setter in the class reads and writes this one preferences file.
        sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
    }

    /**
     * Tries the in-memory AppData user first and falls back to a database lookup. Returns null
     * when the stored user id is 0 or less (0 is also the default when nothing is saved), when no
     * base URL is stored, or when the database instance is null.
     */
    private UserData getUserData() {
        UserData userData = null;
        AppData appData = AppData.getInstance();
        if (appData != null) {
            userData = appData.getUserData();
        }
        if (userData == null) {
            Long loggedUserId = sharedPref.getLong("b64145fa89623d0c45c96380bc2bbe78", 0L);
            if (loggedUserId > 0) {
                String base_url = sharedPref.getString("7a00fe47f5643751ff232c0bde3bfe13", null);
                if (base_url != null) {
                    SprintDriveDb db = SprintDriveDb.getInstance(context);
                    if (db != null) {
                        userData = db.getUserData(loggedUserId, base_url);
                    }
                }
            }
        }
        return userData;
    }

    /**
     * Example: user_id 42 gives "42_" followed by the key. With no resolvable user the prefix is
     * "0_", so values written while logged out are not seen once a user is logged in.
     */
    private String getAccountBasedSettingKey(String appSettingKey) {
        String userid = "0";
        UserData userData = getUserData();
        if (userData != null) {
            userid = Long.toString(userData.user_id);
        }
        return userid + "_" + appSettingKey;
    }

    public boolean isDidGrabLoadList() {
        String didGrabLoadListKey = getAccountBasedSettingKey(DID_GRAB_LOAD_LIST_KEY);
        // Defaults to false for an account that has never set the flag.
        return sharedPref.getBoolean(didGrabLoadListKey, false);
    }

    public void setDidGrabLoadList(boolean didGrabLoadList) {
        String didGrabLoadListKey = getAccountBasedSettingKey(DID_GRAB_LOAD_LIST_KEY);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(didGrabLoadListKey, didGrabLoadList);
        // commit() writes synchronously, so the calling thread waits for the write to finish.
        editor.commit();
    }

    public long getLastShownCheckDetails() {
        String lastShownCheckDetailsKey = getAccountBasedSettingKey(LAST_SHOWN_CHECK_DETAILS_KEY);
        // Returns 0 when this account has never stored a value.
        return sharedPref.getLong(lastShownCheckDetailsKey, 0L);
    }

    public void setLastShownCheckDetails(long timemillis) {
        String lastShownCheckDetailsKey = getAccountBasedSettingKey(LAST_SHOWN_CHECK_DETAILS_KEY);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(lastShownCheckDetailsKey, timemillis);
        editor.commit();
    }

    public void setApiUrl(String url) {
        final String apiPathKey = API_PATH_KEY;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(apiPathKey, url);
        editor.commit();
    }
    public String getApiUrl() {
        final String apiPathKey = API_PATH_KEY;
      // Returns "api.php" when no URL has been saved.
      return sharedPref.getString(apiPathKey, "api.php");
    }

    /**
     * The id is stored as text. Passing null puts a null string, which SharedPreferences treats as
     * removing the key, so the getter then returns null.
     */
    public void setVehicle_load_list_id(Long vehicle_load_list_id) {
        final String vehicleLoadListIdKey = VEHICLE_LOAD_LIST_ID_KEY;
        SharedPreferences.Editor editor = sharedPref.edit();
        if (vehicle_load_list_id != null)
            editor.putString(vehicleLoadListIdKey, Long.toString(vehicle_load_list_id));
        else
            editor.putString(vehicleLoadListIdKey, null);
        editor.commit();
    }

    public String getVehicle_load_list_id() {
        final String vehicleLoadListIdKey = VEHICLE_LOAD_LIST_ID_KEY;
        return sharedPref.getString(vehicleLoadListIdKey, null);
    }

    public void setRouteCode(String route_code) {
        final String routeCodeKey = ROUTE_CODE_KEY;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(routeCodeKey, route_code);
        editor.commit();
    }

    public String getRouteCode() {
        final String routeCodeKey = ROUTE_CODE_KEY;
        // Defaults to the empty string rather than null, and getClients_name does the same.
        return sharedPref.getString(routeCodeKey, "");
    }

    public void setClients_name(String clients_name) {
        final String key = CLIENTS_NAME_KEY;
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, clients_name);
        editor.commit();
    }

    public String getClients_name() {
        final String key = CLIENTS_NAME_KEY;
        return sharedPref.getString(key, "");
    }

    /**
     * The context argument only decides whether anything happens. When it is null the call does
     * nothing. The write itself goes to the preferences opened in the constructor.
     */
    public void setBatteryLevel(Context context, float level) {
        if (context != null) {
            final String batteryLevelKey = BATTERY_LEVEL_KEY;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putFloat(batteryLevelKey, level);
            editor.commit();
        }
    }

    /**
     * Returns 0f when the context is null or no level has been stored. isCharging likewise returns
     * false in those cases.
     */
    public float getBatteryLevel(Context context) {
        if (context != null) {
            final String batteryLevelKey = BATTERY_LEVEL_KEY;
            return sharedPref.getFloat(batteryLevelKey, 0f);
        }
        return 0f;
    }

    public void setIsCharging(Context context, boolean charging) {
        if (context != null) {
            final String isChargingKey = IS_CHARGING_KEY;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(isChargingKey, charging);
            editor.commit();
        }
    }

    public boolean isCharging(Context context) {
        if (context != null) {
            final String isChargingKey = IS_CHARGING_KEY;
            return sharedPref.getBoolean(isChargingKey, false);
        }
        return false;
    }

    /**
     * A non-null location is stored as Gson JSON. Null removes the key, so getLastLocation then
     * returns null.
     */
    public void setLastLocation(Context context, LastLocation location) {
        if (context != null) {
            final String lastLocationKey = LAST_LOCATION_KEY;
            SharedPreferences.Editor editor = sharedPref.edit();
            if (location != null) {
                Gson gson = new Gson();
                String locationStr = gson.toJson(location);
                editor.putString(lastLocationKey, locationStr);
            }
            else {
                editor.remove(lastLocationKey);
            }
            editor.commit();
        }
    }

    public LastLocation getLastLocation(Context context) {
        LastLocation location = null;
        if (context != null) {
            final String lastLocationKey = LAST_LOCATION_KEY;
            String locationStr = sharedPref.getString(lastLocationKey, null);
            if (locationStr != null) {
                Gson gson = new Gson();
                // Reads back the JSON written by setLastLocation and turns it into a LastLocation.
                location = gson.fromJson(locationStr, LastLocation.class);
            }
        }
        return location;
    }

    /**
     * Follows the same pattern as setLastLocation: JSON for a value, key removal for null.
     */
    public void setCurrentAddress(Context context, AddressDataModel currentAddress) {
        if (context != null) {
            final String key = CURRENT_ADDRESS_KEY;
            SharedPreferences.Editor editor = sharedPref.edit();
            if (currentAddress != null) {
                Gson gson = new Gson();
                String locationStr = gson.toJson(currentAddress);
                editor.putString(key, locationStr);
            }
            else {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    public AddressDataModel getCurrentAddress(Context context) {
        AddressDataModel currentAddress = null;
        if (context != null) {
            final String key = CURRENT_ADDRESS_KEY;
            String currentAddressStr = sharedPref.getString(key, null);
            if (currentAddressStr != null) {
                Gson gson = new Gson();
                currentAddress = gson.fromJson(currentAddressStr, AddressDataModel.class);
            }
        }
        return currentAddress;
    }

    /**
     * Null removes the stored mode. getApiMode returns null when the mode is unset or the context
     * is null.
     */
    public void setApiMode(Context context, String apiMode) {
        if (context != null) {
            final String key = API_MODE_KEY;
            SharedPreferences.Editor editor = sharedPref.edit();
            if (apiMode != null) {
                editor.putString(key, apiMode);
            }
            else {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    public String getApiMode(Context context) {
        String apiMode = null;
        if (context != null) {
            final String key = API_MODE_KEY;
            apiMode = sharedPref.getString(key, null);
        }
        return apiMode;
    }
}
